// Stand-in for Baidu's map overlay base (com.baidu.mapapi.map.Overlay): the common type of what
// MapView.getOverlays() holds. Nothing is drawn.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
