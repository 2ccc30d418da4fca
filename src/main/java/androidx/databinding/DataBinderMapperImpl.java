/*
 * Registers the app's generated mapper when constructed, so binding lookups that DataBindingUtil
 * makes through this merged mapper reach the app's layouts.
 */
package androidx.databinding;

/**
 * The mapper that DataBindingUtil loads, which Android's data-binding compiler generates: it holds
 * the app's own mapper, which in turn collects the binding adapters library's.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.selreno.cherishmessenger.DataBinderMapperImpl());
    }
}
