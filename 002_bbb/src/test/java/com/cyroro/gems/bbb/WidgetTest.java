package com.cyroro.gems.bbb;

import static org.junit.Assert.assertEquals;

import com.cyroro.gems.bbb.htm.WigText;

import org.junit.Test;

// ==========================================================================
// A widget's parameters: name=*<field> marks the field required, which adds
// the required action (r=t) to the widget's actions.
// ==========================================================================
public class WidgetTest
{
   @Test
   public void starredNameIsRequired() throws Exception
   {
      // A starred field name with no other parameters yields exactly the required action, so the
      // whole actions string is compared.
      assertEquals("r=t", new WigText().initial("", "name=*Userid", null, null, null).getActions()) ;
   }
}
