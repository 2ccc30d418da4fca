package androidx.databinding;

/**
 * The app's binding component, which Android's data-binding compiler generates; the app's layouts
 * use no binding adapters of their own, so it has no members.
 */
public interface DataBindingComponent {
}
