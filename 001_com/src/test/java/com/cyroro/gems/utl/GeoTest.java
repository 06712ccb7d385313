/*
 * Geo.jsonParse reads a geocoder answer whose AddressDetails stop at Locality, with no street
 * element. City, province and latitude must still be filled, and the street left null.
 */
package com.cyroro.gems.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// ==========================================================================
// Geo: a geocoder answer for a city, which has no street.
// ==========================================================================
public class GeoTest
{
   @Test
   public void cityWithoutStreetIsFound() throws Exception
   {
      // Point coordinates are listed as longitude, latitude, altitude. The expected dLat 45.764 is
      // the second entry, not the first.
      Geo oGeo = Geo.jsonParse("{\"name\":\"Lyon\",\"Status\":{\"code\":200,\"request\":\"geocode\"},\"Placemark\":[{"
         + "\"address\":\"Lyon, France\",\"AddressDetails\":{\"Country\":{\"CountryNameCode\":\"FR\",\"AdministrativeArea\":"
         + "{\"AdministrativeAreaName\":\"Rhone-Alpes\",\"Locality\":{\"LocalityName\":\"Lyon\"}}},\"Accuracy\":4},"
         + "\"Point\":{\"coordinates\":[4.835,45.764,0]}}]}") ;
      assertEquals("Lyon", oGeo.sCity) ;
      assertEquals("Rhone-Alpes", oGeo.sProv) ;
      assertNull(oGeo.sStreet) ;
      assertEquals(45.764, oGeo.dLat, 0.0001) ;
   }
}
