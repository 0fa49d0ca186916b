/*
 * Defines an IOException subtype that always carries the message sha256.
 */
package rs.jalvatec.fiskalniracuni

import java.io.IOException

class CorruptUpdateException : IOException("sha256")
