package com.cyroro.act;

/***********************************************************************************************************************
 *	AdlerSum  an Item that can checksum its user supplied values (Adler32)
 ***********************************************************************************************************************
 */
public interface AdlerSum
{
	long getGekAdlerSum();
}
