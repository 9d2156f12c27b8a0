/**
 * Declares a single callback that receives an int value from its caller.
 */
public interface ItemContainer
{
    void setStateAndUpdate(int value);
}
