/*
 * A list screen for browsing logos from two sources: the icons /icons/logoN.png in the JAR, and
 * logos kept in the MimmoStore repository. Its entries sit at fixed positions: the URL, the image,
 * Next, Prev, the two send actions, the save action, and a Delete entry that exists only while
 * stored logos are shown. The send actions stash the current logo and its URL, then switch to the
 * return window, whose code reads them through getLogo, getLogoURL and isSendLogoBytes. The
 * Download command opens a URL form, and that form passes the entered address to the repository.
 */
package com.telvora.mimmo;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public class LogoBrowser extends List
                         implements CommandListener
{
  private static final String TITLE = "Logo browser";
  /**
   * These are list positions used by both the selection switch and the insert/delete calls. DELETE
   * is valid only while lookInJar is false.
   */
  private static final int    URL   = 0;
  private static final int    LOGO  = 1;
  private static final int    NEXT  = 2;
  private static final int    PREV  = 3;
  private static final int    SENDURL     = 4;
  private static final int    SENDFILE    = 5;
  private static final int    SAVEAS      = 6;
  private static final int    DELETE      = 7;

  private MimmoStore repository = null;
  private Display display = null;

  private int    currentIndex = 0;
  /**
   * True while JAR icons are shown and false while stored logos are shown. Every toggle must be
   * paired with adding or removing the Delete entry so the positions stay correct.
   */
  private boolean lookInJar = true;
  private Logo   currentLogo = null;

  private Form      urlForm;
  private TextField urlTF;

  private Command    okCmd;
  private Command    cancelCmd;
  private Command    okLogoCmd;
  private Command    cancelLogoCmd;
  private Command    downloadLogoCmd;

  /**
   * update can replace returnWindow, but intro always stays the IntroWindow given to the
   * constructor, and that is the one a saved logo is pushed to.
   */
  private Displayable returnWindow = null;
  private IntroWindow intro = null;

  private String     urlToSend = null;
  private Logo       logoToSend = null;
  /**
   * Tells the receiver to send the logo bytes (true, Send as file) or only the URL (false). Unlike
   * the other two stash fields, it is not cleared when read.
   */
  private boolean    sendLogoBytes = false;

  public LogoBrowser(Display display, MimmoStore repository, IntroWindow returnWindow)
  {
    super(TITLE, IMPLICIT);

    cancelLogoCmd =
      new Command("Back", Command.BACK, 3);
    downloadLogoCmd =
      new Command("Download", Command.SCREEN, 2);

    this.addCommand(cancelLogoCmd);
    this.addCommand(downloadLogoCmd);

    this.setCommandListener(this);

    urlForm = new Form("Insert logo URL");
    urlTF =
      new TextField("http://", "", 64, TextField.URL);
    okCmd = new Command("Download", Command.OK, 0);
    cancelCmd = new Command("Cancel", Command.CANCEL, 1);

    urlForm.append(urlTF);
    urlForm.append("Ex: www.logos.example/logo/sample.png");
    urlForm.addCommand(okCmd);
    urlForm.addCommand(cancelCmd);
    urlForm.setCommandListener(this);

    this.repository = repository;
    this.display    = display;

    this.returnWindow = returnWindow;
    intro = returnWindow;

    // The first JAR icon is tried first, and the first stored logo is the fallback. An IOException
    // from the resource load leaves currentLogo null so the fallback runs.
    String path = "/icons/logo"+currentIndex+".png";
    try
    {
      currentLogo =
        new Logo(this.repository.loadResource(path), path);
    } catch (IOException ex) {}

    if(currentLogo == null)
      currentLogo = this.repository.loadLogo(currentIndex);

    if(currentLogo == null)
    {
      this.append("No logos found",null);
    }
    else
    {
      // URL entry, logo image and the action entries
      this.append(currentLogo.getURL(),null);
      this.append("",currentLogo.getImage());
      this.append("Next",null);
      this.append("Prev",null);
      this.append("Send as URL", null);
      this.append("Send as file", null);
      this.append("Save as intro logo",null);
    }
  }

  public void commandAction(Command c, Displayable d)
  {
    // In an IMPLICIT list, choosing an entry raises SELECT_COMMAND, and the selected index is then
    // matched against the position constants.
    if(c==SELECT_COMMAND)
    {
      if(d!=this)
        return;
      switch(this.getSelectedIndex())
      {
        case NEXT:
        {
          nextLogo();
          break;
        }
        case PREV:
        {
          prevLogo();
          break;
        }
        case SENDURL:
        {
          urlToSend = currentLogo.getURL();
          logoToSend = currentLogo;
          sendLogoBytes = false;
          // The stashed logo and URL stay in place until the return window's code collects them
          // through the getters.
          display.setCurrent(returnWindow);
          break;
        }
        case SENDFILE:
        {
          urlToSend = currentLogo.getURL();
          logoToSend = currentLogo;
          sendLogoBytes = true;
          display.setCurrent(returnWindow);
          break;
        }
        case SAVEAS:
        {
          try
          {
            // If storing the intro logo fails, the method returns early, so the intro form keeps
            // its old image and the browser stays on screen.
            repository.setIntroLogo(currentLogo.getURL());
          } catch (IOException ex) {
            return;
          }

          if(intro != null)
            intro.setLogo(currentLogo);

          display.setCurrent(returnWindow);
          break;
        }
        case DELETE:
        {
          deleteSelectedLogo();
          break;
        }
      }
    }
    else if(c==okCmd)
    {
      String url = urlTF.getString();

      if(url != null && url.length() > 5)
        repository.loadLogo("http://"+url);

      display.setCurrent(this);
    }
    else if(c==cancelCmd)
    {
      urlTF.setString("");

      display.setCurrent(this);
    }
    else if(c==cancelLogoCmd)
    {
      display.setCurrent(returnWindow);
    }
    else if(c==downloadLogoCmd)
    {
      display.setCurrent(urlForm);
    }
  }

  public void deleteSelectedLogo()
  {
    // only logos stored in the record store can be deleted
    if(!lookInJar)
    {
      // nextLogo then rebuilds the image and URL entries so they stop showing the deleted logo.
      repository.deleteLogo(currentIndex);
      nextLogo();
    }
  }

  /**
   * This returns the stashed logo and clears it, so a second call returns null until the next send
   * action.
   */
  public Logo    getLogo()
  {
    Logo ret = logoToSend;
    logoToSend = null;
    return ret;
  }

  public boolean isSendLogoBytes()
  {
    return sendLogoBytes;
  }

  public String   getLogoURL()
  {
    String ret = urlToSend;
    urlToSend = null;
    return ret;
  }

  /**
   * Moves forward within the current source. If there is no logo at the next index, it switches
   * source and shows index 0, and if that source is empty it switches back to index 0. Example:
   * with JAR icons 0 to 2 and no stored logos, Next on index 2 gets null for index 3, gets null
   * from the store, and returns to JAR logo 0.
   */
  public void     nextLogo()
  {
    currentIndex++;
    currentLogo = logoAt(currentIndex);

    if(currentLogo == null)
    {
      lookInJar = !lookInJar;
      if(lookInJar)
        delete(DELETE);
      else
        insert(DELETE, "Delete", null);
      currentIndex = 0;
      currentLogo = logoAt(currentIndex);
    }

    if(currentLogo == null)
    {
      currentIndex = 0;
      lookInJar = !lookInJar;
      if(lookInJar)
        delete(DELETE);
      else
        insert(DELETE, "Delete", null);
      currentLogo = logoAt(currentIndex);
    }

    // Each entry is deleted and re-inserted at the same position, so the positions of all other
    // entries never shift.
    delete(LOGO);
    insert(LOGO, "",currentLogo.getImage());
    delete(URL);
    insert(URL, currentLogo.getURL(), null);
    // Focus stays on Next so that selecting again keeps stepping forward.
    setSelectedIndex(NEXT, true);
  }

  /**
   * Moves backward. At index 0 it switches source and asks logoAt(-1) for the last logo of the new
   * source, which also sets currentIndex. If that source is empty it switches back and takes that
   * source's last logo, and as a final fallback it shows JAR index 0.
   */
  public void prevLogo()
  {
    if(currentIndex == 0)
    {
      lookInJar = !lookInJar;
      if(lookInJar)
        delete(DELETE);
      else
        insert(DELETE, "Delete", null);
      currentLogo = logoAt(-1);
    }
    else
    {
      currentIndex--;
      currentLogo = logoAt(currentIndex);
    }

    if(currentLogo == null)
    {
      lookInJar = !lookInJar;
      if(lookInJar)
        delete(DELETE);
      else
        insert(DELETE, "Delete", null);
      currentLogo = logoAt(-1);
    }

    if(currentLogo == null)
    {
      currentIndex = 0;
      lookInJar = true;
      if(lookInJar)
        delete(DELETE);
      else
        insert(DELETE, "Delete", null);
      currentLogo = logoAt(currentIndex);
    }

    delete(LOGO);
    insert(LOGO, "",currentLogo.getImage());
    delete(URL);
    insert(URL, currentLogo.getURL(), null);
    setSelectedIndex(PREV, true);
  }

  /**
   * Records the screen to return to and brings the browser forward. A null argument changes
   * nothing and keeps the current screen.
   */
  public void     update(Displayable returnWindow)
  {
    if(returnWindow == null)
      return;

    this.returnWindow = returnWindow;

    display.setCurrent(this);
  }

  // index -1 selects the last logo of the current source
  private Logo   logoAt(int index)
  {
    Logo l = null;

    // Indices below -1 always give null. For other indices, a missing JAR resource or stored logo
    // also leaves the result null.
    if(index < -1)
      return null;

    if(lookInJar)
    {
      if(index < 0)
      {
        int i=0;
        String path = "/icons/logo"+i+".png";
        // Counts consecutive icons until the first gap. With logo0 to logo2 present, i ends at 3
        // and currentIndex becomes 2.
        while(getClass().getResourceAsStream(path) != null)
        {
          i++;
          path = "/icons/logo"+i+".png";
        }

        currentIndex = i-1;

        // When the JAR has no icons, currentIndex is reset to 0 and null signals an empty source.
        if(currentIndex < 0)
        {
          currentIndex = 0;
          return null;
        }

        path = "/icons/logo"+currentIndex+".png";
        try
        {
          l = new Logo(repository.loadResource(path), path);
        } catch (IOException ex) {
          l = null;
        }
      }
      else
      {
        String path = "/icons/logo"+index+".png";
        try
        {
          l = new Logo(repository.loadResource(path), path);
        }
        catch (IOException ex) {}
      }
    }
    else
    {
      // The index, including -1, is passed to the store as is. For -1, currentIndex is then taken
      // from the stored count; for example, three stored logos give 2.
      l = repository.loadLogo(index);
      if(index==-1)
        currentIndex = repository.getNumLogosInRMS()-1;
    }

    return l;
  }

}
