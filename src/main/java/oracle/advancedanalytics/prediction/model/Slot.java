package oracle.advancedanalytics.prediction.model;

/**
 * A named value: one column of a Row.
 */
public class Slot
{
    private String name;
    private Object value;

    public Slot()
    {
    }

    public Slot(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }
}
