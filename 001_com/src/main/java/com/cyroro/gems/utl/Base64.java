package com.cyroro.gems.utl;

// ======================================================================================
// Base64 encoding of serialized payloads (batch exchange).
public class Base64
{
  public static String encodeBytes(byte [] oBytes)
  {
    return java.util.Base64.getEncoder().encodeToString(oBytes) ;
  }
}
