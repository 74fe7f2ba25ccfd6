/* Stand-in for the data-binding runtime's ObservableBoolean; the binding classes use it as a type only. */
package android.databinding;

public class ObservableBoolean extends BaseObservable {
}
