/*
 * Holds raw image bytes with their source URL, and getImage decodes those bytes into a new Image
 * on every call.
 */
package com.telvora.mimmo;

import javax.microedition.lcdui.Image;

public class Logo
{
  private byte[] bytes = null;
  private String url;

  public Logo(byte[] bytes, String url)
  {
    this.bytes = bytes;
    this.url = url;
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  public Image    getImage()
  {
    return Image.createImage(bytes, 0, bytes.length);
  }

  public String   getURL()
  {
    return url;
  }

  public void     setURL(String url)
  {
    this.url = url;
  }

}
