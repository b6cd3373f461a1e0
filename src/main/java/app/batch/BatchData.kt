/*
 * Holds a batch id, its items and optional raw metadata bytes, with equals, hashCode and toString
 * comparing, hashing and printing the metadata array by content, not by reference.
 */
package app.batch

data class BatchData<T>(
    val id: BatchId,
    val data: List<T>,
    val metadata: ByteArray?,
) {

    // Ensure equals and hashCode work correctly for byte arrays
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The javaClass check makes this cast succeed, but T is erased, so only the class is
        // verified.
        other as BatchData<T>

        if (id != other.id) return false
        if (data != other.data) return false
        if (metadata != null) {
            if (other.metadata == null) return false
            if (!metadata.contentEquals(other.metadata)) return false
        } else if (other.metadata != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + data.hashCode()
        // Null metadata hashes as 0, which matches equals treating two null arrays as equal.
        result = 31 * result + (metadata?.contentHashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "BatchData(id=$id, data=$data, metadata=${metadata?.contentToString()})"
    }
}
