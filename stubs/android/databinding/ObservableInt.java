/* Stand-in for the data-binding runtime's ObservableInt; the binding classes read its value as field a. */
package android.databinding;

public class ObservableInt extends c {
    public int a;
}
