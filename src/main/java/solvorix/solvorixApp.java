package solvorix;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class solvorixApp extends SingleFrameApplication
{
    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup()
    {
        // The view built here becomes the application's single main frame.
        show(new solvorixView(this));
    }

    /**
     * Configures the specified window; nothing needs to be done here.
     */
    @Override protected void configureWindow(Window root)
    {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of solvorixApp
     */
    public static solvorixApp getApplication()
    {
        return Application.getInstance(solvorixApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args)
    {
        // launch creates the instance that getApplication returns, then calls startup.
        launch(solvorixApp.class, args);
    }
}
