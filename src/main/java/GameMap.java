/**
 * The map under the name GameMap (see TileMap). Everything called on GameMap (tileAt, width,
 * height) is TileMap's own.
 */
class GameMap extends TileMap {
}
