/*
 * Keeps the App passed to customInit for later use by methods.
 */
package com.cyroro.gems.run;

public class StdMethods extends BaseMethods
{

   App oApp ;

   public void customInit(App oApp) throws Exception
   {
      this.oApp = oApp ;
   }
}
