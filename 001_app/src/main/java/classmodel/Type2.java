/*
 * A marker with no members, implemented by the array, class, primitive and void types.
 */
package classmodel;

public interface Type2 {

}
