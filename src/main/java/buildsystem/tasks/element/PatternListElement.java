package buildsystem.tasks.element;

import java.util.Vector;

/**
 * This element holds references to pattern elements that are stored in the
 * project.
 * 
 * 
 */
public class PatternListElement {
    /** the pattern elements*/
    Vector patterns = new Vector();
    /** add a pattern from the upper structure into the storage of this element
     * @param pattern the pattern element that is nested inside here
     */
    public void addConfiguredPattern(PatternElement pattern) {
        // Patterns are kept in the order they are nested.
        patterns.add(pattern);
    }
    /** add a group of patterns into this list
     * @param pes the pattern elements to add; null entries are skipped
     */
    public void appendPatterns(PatternElement[] pes) {
        // A null array is ignored and null entries are skipped, so this method never adds null.
        if (pes != null) {
            for (int i = 0; i < pes.length; i++) {
                if (pes[i] != null) {
                    patterns.add(pes[i]);
                }
            }
        }
    }
    /** returns the patters that are stored inside this patternlist element
     * @return an array of pattern elements
     */
    public PatternElement[] getPatterns() {
        // Each call builds a new array, so changing the array leaves the list alone; the elements
        // themselves are shared.
        PatternElement[] pe = new PatternElement[patterns.size()];
        for (int i = 0; i < pe.length; i++) {
            pe[i] = (PatternElement) patterns.get(i);
        }
        return pe;
    }
}
