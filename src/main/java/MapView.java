/**
 * The map under the name MapView (see TileMap). Everything called on MapView (offsetX, offsetY,
 * cellIndex) is TileMap's own.
 */
class MapView extends TileMap {
}
