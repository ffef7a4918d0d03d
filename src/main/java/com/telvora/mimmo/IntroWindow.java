/*
 * A form that shows a welcome text and, below it, an optional logo image which setLogo can
 * replace.
 */
package com.telvora.mimmo;

import javax.microedition.lcdui.Form;

public class IntroWindow extends Form
                                {

  public IntroWindow(Logo logo)
  {
    super("uMessenger Plus");

    append("Welcome!\n"
           + "Please press login to start or press menu for options");

    if(logo != null && logo.getImage() != null)
      append(logo.getImage());
  }

  public void setLogo(Logo logo)
  {
    if(logo != null && logo.getImage() != null)
    {
      // Item 0 is the welcome text, so a second item is the previous logo and is removed first.
      if(size() == 2)
        delete(1);

      append(logo.getImage());
    }
  }

}
