/*
 * Holds a cluster manager identifier as a one-field message that converts to and from a positional
 * list, with equality and hashing both going through PigeonUtils.
 */
package map.messages

data class PlatformClusterManager(
  val identifier: String

) {
  companion object {
    /**
     * Reads the identifier from index 0, so an empty list or a non-String element makes this call
     * throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): PlatformClusterManager {
      val identifier = pigeonVar_list[0] as String
      return PlatformClusterManager(identifier)
    }
  }
  fun toList(): List<Any?> {
    return listOf<Any?>(
      identifier,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != PlatformClusterManager::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PlatformClusterManager
    return PigeonUtils.deepEquals(this.identifier, that.identifier)
  }

  override fun hashCode(): Int {
    var result = PlatformClusterManager::class.java.hashCode()
    result = 31 * result + PigeonUtils.deepHash(this.identifier)
    return result
  }
}
