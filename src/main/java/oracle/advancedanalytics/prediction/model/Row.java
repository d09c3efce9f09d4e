/*
 * Holds whatever list setValues is given, by reference and unchecked; findSlotByName searches it
 * in order.
 */
package oracle.advancedanalytics.prediction.model;

import java.util.List;

/**
 * A row of named values, in column order.
 */
public class Row
{
    private List<Slot> values;

    public List<Slot> getValues()
    {
        return values;
    }

    public void setValues(List<Slot> values)
    {
        this.values = values;
    }

    /**
     * @return the first slot of exactly that name, or null when there is none.
     */
    public Slot findSlotByName(String name)
    {
        // A row whose list was never set has no slots, so the search gives null rather than
        // throwing.
        if (values != null) {
            for (Slot slot : values) {
                // Names compare case-sensitively, and slots with a null name never match, so a
                // null name finds nothing.
                if (slot.getName() != null && slot.getName().equals(name)) {
                    return slot;
                }
            }
        }
        return null;
    }
}
