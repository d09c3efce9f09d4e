/*
 * An immutable pair; either part may be null, and the tests send a null value that comes back as
 * an empty string.
 */
package oracle.advancedanalytics.prediction.model;

/**
 * A named value: one column of a Row.
 */
public class Slot
{
    private final String name;
    private final Object value;

    public Slot(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }
}
