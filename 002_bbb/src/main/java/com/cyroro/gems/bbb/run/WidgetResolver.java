package com.cyroro.gems.bbb.run;

import com.cyroro.gems.bbb.htm.Widget;

/**
 * Supplies the widgets for one cell from the request, a forward name and the item.
 */
public interface WidgetResolver {
	
	/**
	 * Return array of Widget elements to fill a cell.
	 * @param InR
	 * @param sForward
	 * @param oItem
	 * @throws Exception
	 */
	public Widget[] emit( B3Req InR, String sForward, Object oItem ) throws Exception;
}
