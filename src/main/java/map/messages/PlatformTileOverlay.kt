/*
 * Holds a tile overlay's settings as a message that round-trips through a six-element positional
 * list, so toList and fromList must agree on the slot order. Equality and hashing both compare
 * every field through PigeonUtils.
 */
package map.messages

data class PlatformTileOverlay(
  val tileOverlayId: String,
  val fadeIn: Boolean,
  val transparency: Double,
  /** The z-index of the tile overlay. */
  val zIndex: Long,
  val visible: Boolean,
  val tileSize: Long

) {
  companion object {
    /**
     * Casts each slot by index with no defaults. A list shorter than six elements, or a mismatched
     * type such as an Int where a Long is expected at index 3 or 5, throws instead of producing an
     * overlay.
     */
    fun fromList(pigeonVar_list: List<Any?>): PlatformTileOverlay {
      val tileOverlayId = pigeonVar_list[0] as String
      val fadeIn = pigeonVar_list[1] as Boolean
      val transparency = pigeonVar_list[2] as Double
      val zIndex = pigeonVar_list[3] as Long
      val visible = pigeonVar_list[4] as Boolean
      val tileSize = pigeonVar_list[5] as Long
      return PlatformTileOverlay(tileOverlayId, fadeIn, transparency, zIndex, visible, tileSize)
    }
  }
  /**
   * The field order here defines the list slots, so reordering it without changing fromList would
   * swap values such as zIndex and tileSize.
   */
  fun toList(): List<Any?> {
    return listOf<Any?>(
      tileOverlayId,
      fadeIn,
      transparency,
      zIndex,
      visible,
      tileSize,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != PlatformTileOverlay::class.java) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as PlatformTileOverlay
    return PigeonUtils.deepEquals(this.tileOverlayId, that.tileOverlayId) &&
      PigeonUtils.deepEquals(this.fadeIn, that.fadeIn) &&
      PigeonUtils.deepEquals(this.transparency, that.transparency) &&
      PigeonUtils.deepEquals(this.zIndex, that.zIndex) &&
      PigeonUtils.deepEquals(this.visible, that.visible) &&
      PigeonUtils.deepEquals(this.tileSize, that.tileSize)
  }

  override fun hashCode(): Int {
    // Mixes the class hash into the seed, so messages of another type that hold the same field
    // values usually hash differently.
    var result = PlatformTileOverlay::class.java.hashCode()
    result = 31 * result + PigeonUtils.deepHash(this.tileOverlayId)
    result = 31 * result + PigeonUtils.deepHash(this.fadeIn)
    result = 31 * result + PigeonUtils.deepHash(this.transparency)
    result = 31 * result + PigeonUtils.deepHash(this.zIndex)
    result = 31 * result + PigeonUtils.deepHash(this.visible)
    result = 31 * result + PigeonUtils.deepHash(this.tileSize)
    return result
  }
}
