package com.cyroro.bbb.bdo;

import com.cyroro.act.Item;
import com.cyroro.gems.bbb.gdo.GdoItemModel;
import com.cyroro.gems.bbb.htm.Widget;
import com.cyroro.gems.bbb.run.gdo.ItemField;

// ======================================================================================
// HunkEmit: what a Hunk hands its dt.* snippet, through EmitContext.oObj, while the
// snippet renders one field: the widget built for the field, the field, its model,
// the item (null for a new item) and an explicit value (null when none was given).
public class HunkEmit
{
  public Widget        oWig;
  public Item          oItem;
  public ItemField     oIF;
  public GdoItemModel  oIM;
  public String        sValue;

  public HunkEmit(Widget oWig, ItemField oIF, GdoItemModel oIM, Item oItem, String sValue)
  {
    this.oWig   = oWig;
    this.oIF    = oIF;
    this.oIM    = oIM;
    this.oItem  = oItem;
    this.sValue = sValue;
  }
}
