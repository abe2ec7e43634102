// Stand-in: marker for a map plugin.
package Q5

interface v_2
