/*
 * Maps layoutIdTwo from LayoutIds to the value 1 in a static lookup filled once when the class
 * loads.
 */
package com.fennofen.dt.esimsdk;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray layoutIdLookup = new SparseIntArray(1);

  static {
    layoutIdLookup.put(com.fennofen.dt.esimsdk.LayoutIds.layoutIdTwo, 1);
  }
}
