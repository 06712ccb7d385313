package com.cyroro.gems.jsp;

import com.cyroro.gems.run.EmitContext;
import com.cyroro.gems.run.Page;
import com.cyroro.gems.run.Req;

/** 
 * @noextension This interface is not intended to be extended by clients.
 */
public interface GemsJSP
{
  /**
   * The classes FixJspFile writes implement this. Their gen casts oRP to the -req class, so
   * passing any other Req fails.
   */
  public void gen(Req oRP, Page oP, GemsWriter oOut, EmitContext oEC) throws Exception;
  
  public boolean canCacheResult( );
  
  /** Gems use only. */
  public String getCacheKey( );


  
}
