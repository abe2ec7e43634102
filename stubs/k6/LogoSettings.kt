// Stand-in: marker for the map's logo settings.
package k6

interface d_2
