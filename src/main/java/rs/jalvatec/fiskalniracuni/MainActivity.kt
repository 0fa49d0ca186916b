package rs.jalvatec.fiskalniracuni

/** Whether the automatic update check has already run in this process. */
internal var updateAutoChecked = false
