/**
 * Marks ByteText; no member is called through it.
 */
interface Entry {
}
