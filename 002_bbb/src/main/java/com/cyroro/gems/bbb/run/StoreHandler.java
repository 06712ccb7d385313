/*
 * Declares a pluggable handler that writes and reads one field's string value on an item, given a
 * why code, model and field.
 */
package com.cyroro.gems.bbb.run;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.run.gdo.ItemField;

public interface StoreHandler
  {
  void write(int why, GdoItemModel oIM, ItemField oIF, Item oI, String val) throws Exception;
  String read(int why, GdoItemModel oIM, ItemField oIF, Item oI) throws Exception;
  }
