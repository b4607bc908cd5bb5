/*
 * Builds the main Swing window of a measurement data viewer and drives loading, plotting and the
 * summary table. The window has a toolbar, menus, a property table above a log area, and a chart
 * area beside them. Files come from the Open dialog, a drop onto the chart area, or stepping
 * through the current folder; each is handed to its own solvorixData object, which runs on its own
 * thread and reports back through notify. When the last file of a batch reports success,
 * postdoload picks a view, shows the toolbar buttons whose quantities have data, and draws the
 * chart and table. The displayState field holds the current view code and decides which renderer
 * runs: codes that PlotData.view maps go to renderMultiFileData as time plots, and the others have
 * dedicated renderers. Settings live in Preferences and are copied into each data object by
 * setDataSettings; settings that change the data are followed by recalculate and a redraw.
 */
package solvorix;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.SamplingXYLineRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Second;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * The application's main frame.
 */
public class solvorixView extends FrameView implements TextCallBack {

    /**
     * After a load this holds the first file of that batch, not a folder. The Open dialog starts
     * in its parent, loadNextFile lists its parent, and savePreferences stores it under
     * "directory". Before any load it holds the stored path, or the drive root by default.
     */
    private static File datadirectory;
    /**
     * Folder passed to SaveData, which returns the folder to use next time; a null return keeps
     * the previous value.
     */
    private static File savedatadirectory;

    // multifile handling: all loaded files are kept in the following list,
    // color coded by file
    List<solvorixData> datalist = new ArrayList<solvorixData>(3);
    /**
     * Index into datalist of the file that fills the summary table and supplies warnings, the
     * default view, KMZ export and the clock-correction reference. It is -1 until the first load.
     * After an appending load it points at the first file of the new batch; for example, with 2
     * files loaded and 3 added, it becomes 2.
     */
    int currentindex = -1;

    private static final Logger logger = Logger.getLogger(solvorixView.class.getName());

    /**
     * Per-user node for this package; the keys written in savePreferences must match those read in
     * loadPreferences.
     */
    static Preferences prefs = Preferences.userNodeForPackage(solvorixView.class);

    /**
     * Null until a GPX file is loaded. Once it is set, saving matches every time series to it
     * first, and KMZ export refuses to run without it.
     */
    List<GPSrecord> gpslist = null;

    JTable table;
    private DefaultTableModel tableModel;

    ChartPanel chartPanel, chartPanel2;
    JFreeChart chart;
    /**
     * View codes stored in displayState. Codes for which PlotData.view returns a View are drawn as
     * time plots; renderChart's switch handles diagnostics, calibration, XY comparison and daily
     * profile, and showView handles the two size-distribution codes. The codes only need to be
     * distinct.
     */
    final public static int BATTERY = 1;
    final public static int ELECTROMETER = 2;
    final public static int ELECTROMETERZERO = 3;
    final public static int NUMBER = 4;
    final public static int TEMPERATURE = 5;
    final public static int IDIFF = 6;
    final public static int UCOR = 7;
    final public static int FLOW = 8;
    final public static int LDSA = 11;
    final public static int HUMIDITY = 15;
    final public static int GAIN = 16;
    final public static int PUMPCURRENT = 17;
    final public static int DEPVOLTAGE = 18;
    final public static int ELECTROMETER2 = 19;
    final public static int ELECTROMETER2ZERO = 20;
    final public static int DIAMETER = 21;
    final public static int AMPLITUDES = 22;
    final public static int RATIO = 23;
    final public static int PRESSURE = 24;
    final public static int SIGMA = 25;
    final public static int DEWPOINT = 26;
    final public static int PARTIALPRESSURE = 27;
    final public static int SURFACE = 28;
    final public static int MASS = 29;
    final public static int HEIGHT = 30;
    final public static int SIZEDISTRIBUTION = 31;
    final public static int TEMPERATUREBOX = 32;
    final public static int IDIFFOFFSET = 34;
    final public static int HEATERPWM = 36;
    final public static int LOWPERCENTILE = 37;
    final public static int LDSACORR = 38; // corrected LDSA
    final public static int CO2 = 39;
    final public static int AVERAGESIZEDISTRIBUTION = 40;
    final public static int SIZECLASSES = 41;
    final public static int AMPLITUDES_FA = 42; // FA channels
    final public static int PHASEANGLE = 43;
    final public static int IDIFF_AVERAGE = 44;
    final public static int LAG_ON = 45;
    final public static int LAG_OFF = 46;
    final public static int ONSET = 47; // induction onset channel
    final public static int T_HEATER = 48; // heater temperature
    final public static int IDIFF_STDEV = 49;
    final public static int DIAGNOSTICS = 50;
    final public static int CALIBRATION_STD = 51;
    final public static int I1 = 52; // IQ
    final public static int Q1 = 53; // IQ
    final public static int I2 = 54; // IQ
    final public static int Q2 = 55; // IQ
    final public static int QUADRATURE_PHASEANGLE = 56; // IQ
    final public static int XYCOMPARE = 57;
    final public static int CALIBRATION_PRO = 58;
    final public static int DAILYPROFILE = 59;

    /**
     * Y-axis mode, flipped by the log menu item and read by the time plot, the XY comparison and
     * the daily profile.
     */
    final public static int LINEAR = 0;
    final public static int LOGARITHMIC = 1;
    int yAxisMapping = LINEAR;

    public final static int MAX_POINTS_TO_DISPLAY = 8640000;
    /**
     * When the points in a time plot total more than this, the plot switches to a down-sampling
     * renderer.
     */
    private final static int LARGE_PLOT_POINTS = 20000;

    /**
     * Current view code; renderChart and showView overwrite it before they draw.
     */
    int displayState = LDSA;

    final public static int KMLOPTIONS_HEIGHTPROFILE = 0;
    final public static int KMLOPTIONS_ANIMATEDTRACK = 1;
    final public static int KMLOPTIONS_GXTRACK = 2;
    /**
     * Chooses the KMLgenerator in KMLMenuItemActionPerformed; the three KML option handlers keep
     * exactly one of their menu items selected.
     */
    public int kmloption = KMLOPTIONS_HEIGHTPROFILE;

    String[] columnNames = {"Property", "Value"};
    /**
     * Rows of the summary table. renderTable writes its values array into column 1 by position, so
     * the two must keep the same order and length. showAveragesInView treats every row past this
     * length as its own and removes it.
     */
    Object[][] tabledata = {
        {"Filename", "-"},
        {"Start Date", "-"},
        {"Start Time", "-"},
        {"Serial Number", "-"},
        {"Hardware", "-"},
        {"Firmware", "-"},
        {"LDSA*minutes", "-"},
        {"operation time", "-"},
        {"Cal constant", "-"},
        {"Cal date", "-"},
        {"EM gain", "-"}
    };

    /**
     * These flags mirror toolbar and menu states. showAll and adjustGain go to PlotData with each
     * collection and average; the export and time flags are copied to every data object by
     * setDataSettings. adjustGain is not stored in preferences, and postdoload resets it to false.
     */
    private boolean showAll = false;
    private boolean adjustGain = false;
    private boolean useTimeSinceMidnight = false;
    private boolean alignAverages = false;
    private boolean exportTimeStamp = false;
    private boolean exportAuxiliaryData = false;
    private boolean exportUnits = false;
    private boolean logscaleSetting = false;
    private boolean multifiles = false;
    /**
     * Index into average and into the icon names in setAveragingIcon; both hold nine entries, so 0
     * to 8 are the valid values.
     */
    private int averagingState;

    private boolean inductionCorrection = false;

    /**
     * Scratch series that renderCalibration, renderDiagnostics and renderAverageSizeDist reassign
     * for each file.
     */
    XYSeries series = new XYSeries("no title");

    /**
     * Averaging intervals in seconds, from 1 s up to one hour (3600 s); averagingState selects
     * one, and its value becomes each file's averageOver.
     */
    private final static int[] average = {1, 5, 10, 30, 60, 5 * 60, 10 * 60, 30 * 60, 1 * 60 * 60};

    /**
     * Series colors. In this class, time plots and calibration curves index them modulo 10, and
     * Pro calibration uses the first five by channel. XYComparisonView and DailyProfile receive
     * the whole array.
     */
    private static final Color[] colors = {
        new Color(0xFF0000),
        new Color(0x4E0CA7),
        new Color(0xF28E2B),
        new Color(0xE15759),
        new Color(0x76B7b2),
        new Color(0x59Ab4F),
        new Color(0xEDC947),
        new Color(0xB07AA1),
        new Color(0xFF9DA7),
        new Color(0x9C755F),
        new Color(0xBAB0AC)
    };

    public solvorixView(SingleFrameApplication app) {
        super(app);
        // Every component used below is created here, so this call must come first.
        initComponents();

        // The log-scale item is built outside initComponents and appended last, so it follows the
        // KML options in the options menu.
        logscaleMenuItem = new JCheckBoxMenuItem();
        logscaleMenuItem.setSelected(true);
        logscaleMenuItem.setText("log y scale");
        logscaleMenuItem.setName("logscaleMenuItem"); // NOI18N
        logscaleMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                logscaleMenuItemActionPerformed(evt);
            }
        });
        optionsMenu.add(logscaleMenuItem);

        // These components start hidden; postdoload shows the data buttons whose quantities are
        // present in the loaded files.
        showErrorButton.setVisible(false);
        errorCodesMenuItem.setVisible(false);

        pumpCurrentButton.setVisible(false);
        gainButton.setVisible(false);
        gainAdjustButton.setVisible(false);
        numberButton.setVisible(false);
        diameterButton.setVisible(false);
        surfaceButton.setVisible(false);
        massButton.setVisible(false);
        KMLoptions_gxTrack.setVisible(false);
        // buttons are made visible once data for them is loaded
        temperatureButton.setVisible(false);
        ElectrometerButton.setVisible(false);
        HVButton.setVisible(false);
        progressBar.setVisible(false);

        // The summary table is read-only; renderTable and showAveragesInView change it only
        // through the model.
        tableModel = new DefaultTableModel(tabledata, columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        table = new JTable(tableModel);
        // The table has no header, so the first row reads as a plain property list.
        table.setTableHeader(null);
        table.setFont(new Font("Sans_Serif", Font.PLAIN, 18));
        table.setRowHeight(20);
        table.setShowGrid(true);
        table.setGridColor(Color.LIGHT_GRAY);

        // The table fills the upper left panel, above the log area.
        jPanel2.add(new JScrollPane(table));

        // read preferences
        loadPreferences();

        // load files dropped onto the chart area
        jPanel1.setDropTarget(new java.awt.dnd.DropTarget() {
            @Override
            public synchronized void drop(java.awt.dnd.DropTargetDropEvent evt) {
                // The drop is accepted as a copy and its content is read as a file list. Any
                // exception is logged and nothing further happens; this includes an empty list,
                // since doload reads the first entry.
                try {
                    evt.acceptDrop(DnDConstants.ACTION_COPY);
                    List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    doload(droppedFiles);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "could not load the dropped files", ex);
                }
            }
        });
    }

    /**
     * Reads every stored setting with its default, then brings the menu items and buttons into
     * line with the values read. It must run after initComponents and after logscaleMenuItem is
     * created, because it selects those components.
     */
    private void loadPreferences() {
        showAll = prefs.getBoolean("showall", false);
        useTimeSinceMidnight = prefs.getBoolean("usetimesincemidnight", false);
        alignAverages = prefs.getBoolean("alignaverages", false);
        exportTimeStamp = prefs.getBoolean("exporttimestamp", false);
        exportAuxiliaryData = prefs.getBoolean("exportauxiliarydata", false);
        exportUnits = prefs.getBoolean("exportunits", false);
        inductionCorrection = prefs.getBoolean("inductioncorrection", false);
        averagingState = prefs.getInt("averaging", 1);
        multifiles = prefs.getBoolean("multifiles", false);
        darkMode = prefs.getBoolean("darkmode", false);
        // The default path is a drive root; it has no parent, so openMenuItemActionPerformed falls
        // back to using it directly.
        datadirectory = new File(prefs.get("directory", "C:\\"));
        savedatadirectory = new File(prefs.get("savedirectory", "C:\\"));

        // populate menu buttons
        alignAverageMenuItem.setSelected(alignAverages);
        exportTimeStampMenuItem.setSelected(exportTimeStamp);
        exportAuxiliaryDataMenuItem.setSelected(exportAuxiliaryData);
        exportUnitsMenuItem.setSelected(exportUnits);
        darkModeMenuItem.setSelected(darkMode);
        // Only a stored dark mode calls applyTheme here; otherwise the look and feel set at
        // startup stays in place.
        if (darkMode) {
            applyTheme();
        }
        logscaleMenuItem.setSelected(logscaleSetting);
        timeMidnightMenuItem.setSelected(useTimeSinceMidnight);
        showErrorButton.setSelected(inductionCorrection);
        showAllButton.setSelected(showAll);
        KMLoptions_heightProfile.setSelected(true);
        KMLoptions_gxTrack.setSelected(false);
        KMLoptions_animatedColorTrack.setSelected(false);

        // The icons depend on averagingState and multifiles, so they are set only after both are
        // read.
        setAveragingIcon();
        setMultiFileIcon();
    }

    private void darkModeMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The choice is stored before the theme switch, so it persists even if the look and feel
        // cannot be changed.
        darkMode = darkModeMenuItem.isSelected();
        savePreferences();
        applyTheme();
    }

    /** Wraps a freshly created chart in a chart panel with the current theme applied. */
    private ChartPanel themed(JFreeChart c) {
        ChartTheme.apply(c, darkMode);
        return new HoverChartPanel(c);
    }

    /**
     * Switches the application between the light and dark theme: swaps the Look
     * and Feel at runtime, refreshes all components, and redraws the current
     * chart so it picks up the new colors.
     */
    private void applyTheme() {
        // If the look and feel cannot be set, the method returns before any component or chart is
        // touched.
        try {
            UIManager.setLookAndFeel(darkMode ? new FlatDarkLaf() : new FlatLightLaf());
        } catch (UnsupportedLookAndFeelException ex) {
            logger.log(Level.WARNING, "could not switch the theme", ex);
            return;
        }
        FlatLaf.updateUI();
        // The main panel, the menu bar and the status panel are also refreshed one by one after
        // the global update.
        for (JComponent c : new JComponent[]{mainPanel, menuBar, statusPanel}) {
            SwingUtilities.updateComponentTreeUI(c);
        }
        // The toolbar background is a fixed custom color, not taken from the look and feel, so it
        // is swapped by hand for each theme.
        jToolBar1.setBackground(darkMode ? TOOLBAR_COLOR_DARK : TOOLBAR_COLOR);
        // The chart is redrawn with its x range kept, so ChartTheme colors the new chart.
        if (datalist != null && !datalist.isEmpty()) {
            renderChart(true, displayState);
        }
    }

    /**
     * Writes every persisted setting under the keys that loadPreferences reads. datadirectory and
     * savedatadirectory must be non-null, since toString is called on them. A
     * BackingStoreException from flush is caught and not reported.
     */
    private void savePreferences() {
        prefs.putBoolean("showall", showAll);
        prefs.putBoolean("usetimesincemidnight", useTimeSinceMidnight);
        prefs.putBoolean("alignaverages", alignAverages);
        prefs.putBoolean("exporttimestamp", exportTimeStamp);
        prefs.putBoolean("exportauxiliarydata", exportAuxiliaryData);
        prefs.putBoolean("exportunits", exportUnits);
        prefs.putBoolean("inductioncorrection", inductionCorrection);
        prefs.putBoolean("multifiles", multifiles);
        prefs.putBoolean("darkmode", darkMode);
        prefs.putInt("averaging", averagingState);
        prefs.put("directory", datadirectory.toString());
        prefs.put("savedirectory", savedatadirectory.toString());

        try {
            prefs.flush();
        } catch (BackingStoreException e) {
        }
    }

    @Action
    public void showAboutBox() {
        // The about box is created on first use and reused afterwards, centred on the main frame.
        if (aboutBox == null) {
            JFrame mainFrame = solvorixApp.getApplication().getMainFrame();
            aboutBox = new AboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        solvorixApp.getApplication().show(aboutBox);
    }

    /**
     * Builds the toolbar, split panes, menus and status bar. Texts, icons, tooltips and the log
     * font come from the ResourceMap under keys prefixed by each component's name, such as
     * "OpenButton.icon". The quit and about items use actions from the application's ActionMap.
     */
    private void initComponents() {
        // construction of the main frame

        ResourceMap resources = Application.getInstance(solvorixApp.class).getContext()
                .getResourceMap(solvorixView.class);
        ActionMap actions = Application.getInstance(solvorixApp.class).getContext()
                .getActionMap(solvorixView.class, this);

        jToolBar1 = new JToolBar();
        jToolBar1.setName("jToolBar1");
        jToolBar1.setRollover(true);
        jToolBar1.setFloatable(false);
        jToolBar1.setBorder(BorderFactory.createEmptyBorder(2, 2, 4, 2));
        // The light toolbar color is set here; applyTheme changes it when dark mode is on.
        jToolBar1.setBackground(TOOLBAR_COLOR);

        OpenButton = toolButton(resources, "OpenButton", this::openMenuItemActionPerformed);
        SaveButton = toolButton(resources, "SaveButton", this::saveMenuItemActionPerformed);
        FileModeButton = toolButton(resources, "FileModeButton", this::FileModeButtonActionPerformed);
        previousFileButton = toolButton(resources, "previousFileButton", this::previousFileButtonActionPerformed);
        nextFileButton = toolButton(resources, "nextFileButton", this::nextFileButtonActionPerformed);
        jSeparator1 = new JToolBar.Separator();
        averagingButton = toolButton(resources, "averagingButton", this::averagingButtonActionPerformed);
        showAllButton = toolToggle(resources, "showAllButton", this::showAllButtonActionPerformed);
        // showErrorButton gets no listener; its selection is set only from preferences, and the
        // constructor hides it.
        showErrorButton = toolToggle(resources, "showErrorButton", null);
        showErrorButton.setSelected(true);
        zoomOutButton = toolButton(resources, "zoomOutButton", this::zoomOutButtonActionPerformed);
        jSeparator2 = new JToolBar.Separator();
        LDSAbutton = toolButton(resources, "LDSAbutton", this::LDSAbuttonActionPerformed);
        numberButton = toolButton(resources, "numberButton", this::numberButtonActionPerformed);
        surfaceButton = toolButton(resources, "surfaceButton", this::surfaceButtonActionPerformed);
        massButton = toolButton(resources, "massButton", this::massButtonActionPerformed);
        diameterButton = toolButton(resources, "diameterButton", this::diameterButtonActionPerformed);
        ElectrometerButton = toolButton(resources, "ElectrometerButton", this::ElectrometerButtonActionPerformed);
        HVButton = toolButton(resources, "HVButton", this::HVButtonActionPerformed);
        temperatureButton = toolButton(resources, "temperatureButton", this::temperatureButtonActionPerformed);
        RHButton = toolButton(resources, "RHButton", this::RHButtonActionPerformed);
        BatteryButton = toolButton(resources, "BatteryButton", this::BatteryButtonActionPerformed);
        FlowButton = toolButton(resources, "FlowButton", this::FlowButtonActionPerformed);
        pumpCurrentButton = toolButton(resources, "pumpCurrentButton", this::pumpCurrentButtonActionPerformed);
        gainButton = toolButton(resources, "gainButton", this::gainButtonActionPerformed);
        gainAdjustButton = toolToggle(resources, "gainAdjustButton", this::gainAdjustButtonActionPerformed);
        xyButton = toolButton(resources, "xyButton", this::xyButtonActionPerformed);
        dailyButton = toolButton(resources, "dailyButton", this::dailyButtonActionPerformed);
        autoscaleButton = toolButton(resources, "autoscaleButton", this::autoscaleButtonActionPerformed);
        // The order of this array is the toolbar's left-to-right order.
        for (JComponent c : new JComponent[]{OpenButton, SaveButton, FileModeButton, previousFileButton, nextFileButton,
            jSeparator1, averagingButton, showAllButton, showErrorButton, zoomOutButton, autoscaleButton,
            jSeparator2, LDSAbutton, numberButton, surfaceButton, massButton, diameterButton, ElectrometerButton,
            HVButton, temperatureButton, RHButton, BatteryButton, FlowButton, pumpCurrentButton, gainButton,
            gainAdjustButton, xyButton, dailyButton}) {
            jToolBar1.add(c);
        }

        // A single-column GridLayout with any number of rows stacks every chart panel added here
        // at equal height. Diagnostics add up to four panels, and size distributions add one per
        // file.
        jPanel1 = new JPanel(new GridLayout(0, 1));
        jPanel1.setName("jPanel1");

        jPanel2 = new JPanel(new BorderLayout());
        jPanel2.setName("jPanel2");

        jTextArea1 = new JTextArea(5, 20);
        jTextArea1.setName("jTextArea1");
        jTextArea1.setFont(resources.getFont("jTextArea1.font"));
        jScrollPane1 = new JScrollPane(jTextArea1);
        LogPanel.install(jTextArea1);

        // the application icon at several sizes so that taskbars and window
        // decorations remain crisp at different resolutions
        List<java.awt.Image> icons = new ArrayList<>();
        // A size without a matching icon resource is skipped, so the icon list can be shorter than
        // six, or even empty.
        for (int size : new int[]{16, 24, 32, 48, 64, 256}) {
            java.net.URL url = getClass().getResource("resources/appicon" + size + ".png");
            if (url != null) {
                icons.add(new ImageIcon(url).getImage());
            }
        }
        getFrame().setIconImages(icons);

        // check for application updates at startup
        Updater.checkAtStartup(getFrame());

        // The left side of the window splits the table above the log area, and the right side is
        // the chart area. The outer divider starts 200 pixels from the left.
        jSplitPane2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jPanel2, jScrollPane1);
        jSplitPane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jSplitPane2, jPanel1);
        jSplitPane1.setDividerLocation(200);

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setName("mainPanel");
        mainPanel.add(jToolBar1, BorderLayout.NORTH);
        mainPanel.add(jSplitPane1, BorderLayout.CENTER);

        menuBar = new JMenuBar();

        JMenu fileMenu = menu(resources, "fileMenu");
        // menuItem turns a nonzero key code into a Ctrl+key accelerator, so this item opens with
        // Ctrl+O.
        openMenuItem = menuItem(resources, "openMenuItem", KeyEvent.VK_O, this::openMenuItemActionPerformed);
        saveMenuItem = menuItem(resources, "saveMenuItem", KeyEvent.VK_S, this::saveMenuItemActionPerformed);
        // Exit uses the application's quit action, not a local listener.
        JMenuItem exitMenuItem = new JMenuItem(actions.get("quit"));
        GPSMenuItem = menuItem(resources, "GPSMenuItem", KeyEvent.VK_G, this::GPSMenuItemActionPerformed);
        KMLMenuItem = menuItem(resources, "KMLMenuItem", KeyEvent.VK_K, this::KMLMenuItemActionPerformed);
        fileMenu.add(openMenuItem);
        fileMenu.add(saveMenuItem);
        fileMenu.add(exitMenuItem);
        fileMenu.add(GPSMenuItem);
        fileMenu.add(KMLMenuItem);
        menuBar.add(fileMenu);

        JMenu dataMenu = menu(resources, "dataMenu");
        markIntervalItem = menuItem(resources, "markIntervalItem", KeyEvent.VK_M, e -> markInterval());
        statisticsItem = menuItem(resources, "statisticsItem", KeyEvent.VK_T, e -> showStatistics());
        dataMenu.add(menuItem(resources, "joinMenuItem", KeyEvent.VK_J, e -> joinFiles()));
        // A key code of 0 leaves the item without a shortcut.
        dataMenu.add(menuItem(resources, "clockMenuItem", 0, e -> correctClock()));
        dataMenu.addSeparator();
        dataMenu.add(markIntervalItem);
        dataMenu.add(statisticsItem);
        menuBar.add(dataMenu);

        optionsMenu = menu(resources, "optionsMenu");
        alignAverageMenuItem = checkItem(resources, "alignAverageMenuItem", false, this::alignAverageMenuItemActionPerformed);
        timeMidnightMenuItem = checkItem(resources, "timeMidnightMenuItem", false, this::timeMidnightMenuItemActionPerformed);
        exportTimeStampMenuItem = checkItem(resources, "exportTimeStampMenuItem", false, this::exportTimeStampMenuItemActionPerformed);
        exportAuxiliaryDataMenuItem = checkItem(resources, "exportAuxiliaryDataMenuItem", false, this::exportAuxiliaryDataMenuItemActionPerformed);
        exportUnitsMenuItem = checkItem(resources, "exportUnitsMenuItem", true, this::exportUnitsMenuItemActionPerformed);
        darkModeMenuItem = checkItem(resources, "darkModeMenuItem", false, this::darkModeMenuItemActionPerformed);
        jSeparator3 = new JPopupMenu.Separator();
        KMLoptions_heightProfile = checkItem(resources, "KMLoptions_heightProfile", true, this::KMLoptions_heightProfileActionPerformed);
        KMLoptions_animatedColorTrack = checkItem(resources, "KMLoptions_animatedColorTrack", true, this::KMLoptions_animatedColorTrackActionPerformed);
        KMLoptions_gxTrack = checkItem(resources, "KMLoptions_gxTrack", true, this::KMLoptions_gxTrackActionPerformed);
        // The array order is the menu order; dark mode comes first, and the log-scale item is
        // appended later by the constructor.
        for (JComponent c : new JComponent[]{darkModeMenuItem, new JPopupMenu.Separator(), alignAverageMenuItem,
            timeMidnightMenuItem, exportTimeStampMenuItem, exportAuxiliaryDataMenuItem, exportUnitsMenuItem,
            jSeparator3, KMLoptions_heightProfile, KMLoptions_animatedColorTrack, KMLoptions_gxTrack}) {
            optionsMenu.add(c);
        }
        menuBar.add(optionsMenu);

        JMenu helpMenu = menu(resources, "helpMenu");
        JMenuItem aboutMenuItem = new JMenuItem(actions.get("showAboutBox"));
        // The item's action comes from showAboutBox; the added listener's method body is empty.
        aboutMenuItem.addActionListener(this::aboutMenuItemActionPerformed);
        helpMenuItem = menuItem(resources, "helpMenuItem", 0, this::helpMenuItemActionPerformed);
        GPShelpMenuItem = menuItem(resources, "GPShelpMenuItem", 0, this::GPShelpMenuItemActionPerformed);
        // The error-codes item is built here and hidden by the constructor.
        errorCodesMenuItem = menuItem(resources, "errorCodesMenuItem", 0, this::errorCodesMenuItemActionPerformed);
        helpMenu.add(aboutMenuItem);
        helpMenu.add(helpMenuItem);
        helpMenu.add(GPShelpMenuItem);
        helpMenu.add(errorCodesMenuItem);
        helpMenu.addSeparator();
        helpMenu.add(menuItem(resources, "updateMenuItem", 0, e -> Updater.checkNow(getFrame())));
        menuBar.add(helpMenu);

        // The status line shows the message on the left and the progress bar on the right; the
        // constructor hides the progress bar.
        statusMessageLabel = new JLabel();
        progressBar = new JProgressBar();
        JPanel statusLine = new JPanel(new BorderLayout());
        statusLine.setBorder(BorderFactory.createEmptyBorder(2, 8, 3, 14));
        statusLine.add(statusMessageLabel, BorderLayout.WEST);
        statusLine.add(progressBar, BorderLayout.EAST);
        statusPanel = new JPanel(new BorderLayout());
        statusPanel.add(new JSeparator(), BorderLayout.NORTH);
        statusPanel.add(statusLine, BorderLayout.CENTER);

        // The built components are handed to FrameView, which places them in the application
        // frame.
        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }

    /**
     * Toolbar backgrounds for the light and dark themes, chosen in applyTheme.
     */
    private static final Color TOOLBAR_COLOR = new Color(204, 204, 255);
    private static final Color TOOLBAR_COLOR_DARK = new Color(62, 62, 100);

    private JCheckBoxMenuItem darkModeMenuItem;
    private boolean darkMode = false;

    private static JButton toolButton(ResourceMap r, String name, ActionListener l) {
        return configureToolButton(new JButton(), r, name, l);
    }

    private static JToggleButton toolToggle(ResourceMap r, String name, ActionListener l) {
        return configureToolButton(new JToggleButton(), r, name, l);
    }

    /**
     * Configures a toolbar button from resources under the name prefix and returns the same
     * instance, which keeps the caller's concrete type. The label sits centred below the icon. A
     * null listener leaves the button without an action.
     */
    private static <B extends AbstractButton> B configureToolButton(B b, ResourceMap r, String name, ActionListener l) {
        b.setName(name);
        b.setIcon(r.getIcon(name + ".icon"));
        b.setText(r.getString(name + ".text"));
        b.setToolTipText(r.getString(name + ".toolTipText"));
        b.setFocusable(false);
        b.setMargin(new Insets(2, 4, 4, 4));
        b.setHorizontalTextPosition(SwingConstants.CENTER);
        b.setVerticalTextPosition(SwingConstants.BOTTOM);
        if (l != null) {
            b.addActionListener(l);
        }
        return b;
    }

    private static JMenu menu(ResourceMap r, String name) {
        JMenu m = new JMenu(r.getString(name + ".text"));
        m.setName(name);
        return m;
    }

    /**
     * Builds a menu item with its text from resources. A nonzero key code becomes a Ctrl
     * accelerator; 0 leaves it without one.
     */
    private static JMenuItem menuItem(ResourceMap r, String name, int accelerator, ActionListener l) {
        JMenuItem m = new JMenuItem(r.getString(name + ".text"));
        m.setName(name);
        if (accelerator != 0) {
            m.setAccelerator(KeyStroke.getKeyStroke(accelerator, java.awt.event.InputEvent.CTRL_DOWN_MASK));
        }
        m.addActionListener(l);
        return m;
    }

    /**
     * Builds a check-box menu item with its initial selection; loadPreferences may change that
     * selection later.
     */
    private static JCheckBoxMenuItem checkItem(ResourceMap r, String name, boolean selected, ActionListener l) {
        JCheckBoxMenuItem m = new JCheckBoxMenuItem(r.getString(name + ".text"), selected);
        m.setName(name);
        m.addActionListener(l);
        return m;
    }

    private void openMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The dialog opens in the folder of the last loaded file. If the stored path has no
        // parent, for example a bare drive root, that path itself is used.
        File folder = datadirectory;
        if (datadirectory != null) {
            if (datadirectory.getParentFile() != null) {
                folder = datadirectory.getParentFile();
            }
        }
        File[] fs = selectMultiFiles(folder, "Choose solvorix data file to open", "txt", "solvorix raw data files (.txt)");
        // A cancelled dialog returns an empty array, so nothing is loaded.
        if (fs.length == 0) {
            return;
        }
        doload(fs);
    }

    /**
     * Used for dropped files. It does the same as the array version, except that it stops before
     * starting any thread when the first entry is null. Each file gets its own solvorixData, added
     * to datalist on the calling thread before its thread starts, so list positions follow the
     * given order whatever order the threads finish in.
     */
    void doload(List<File> filesToOpen) throws InterruptedException {
        // In multi-file mode new files are appended after the existing ones; otherwise all earlier
        // data is discarded.
        if (multifiles && !datalist.isEmpty()) {
            currentindex = datalist.size(); // the first new file
        } else { // this clears all data if multifiles == false
            datalist.clear();
            currentindex = 0;
        }
        // notify counts this down once per successful file, and postdoload runs when it reaches
        // zero. It must be set before any thread starts.
        files_to_load = filesToOpen.size();
        datadirectory = filesToOpen.get(0);
        if (datadirectory == null) {
            return;
        }
        savePreferences(); // save path to data
        for (int i = 0; i < filesToOpen.size(); i++) {
            solvorixData data = new solvorixData();
            datalist.add(data);
            // The settings are copied before the thread starts, so the file is averaged with the
            // current options.
            setDataSettings(data);
            data.f = filesToOpen.get(i);
            data.callback = this;
            new Thread(data).start();
        }
    }

    void doload(File[] filesToOpen) {
        // For example, in single-file mode with three files loaded, opening one file clears the
        // list and sets currentindex to 0. In multi-file mode the list instead grows to four, and
        // currentindex becomes 3.
        if (multifiles && !datalist.isEmpty()) {
            currentindex = datalist.size(); // the first new file
        } else { // this clears all data if multifiles==false
            datalist.clear();
            currentindex = 0;
        }
        // This counter must be in place before the first thread can report success.
        files_to_load = filesToOpen.length;
        datadirectory = filesToOpen[0];
        // Preferences are saved only when there is a path, because savePreferences calls toString
        // on it.
        if (datadirectory != null) {
            savePreferences(); // save path to data
        }

        // set default averaging and other options
        for (File file : filesToOpen) {
            solvorixData data = new solvorixData();
            datalist.add(data);
            // Averaging, export and time options are copied in before the loader thread starts.
            setDataSettings(data);
            data.f = file;
            data.callback = this;
            new Thread(data).start();
        }
    }

    /**
     * Runs on the event thread once every file of the batch has reported success. The default view
     * depends on the file at currentindex: LDSA if it has an LDSA channel, otherwise NUMBER.
     * Diagnostics data overrides that choice, and a calibration-only file overrides everything
     * with the Pro calibration view.
     */
    void postdoload() {                         // called when all files are loaded
        statusMessageLabel.setText(datadirectory.getAbsolutePath() + " loaded successfully");
        numfiles = datalist.size();
        datalist.get(currentindex).displayWarnings();
        if (datalist.get(currentindex).channels.isPresent("LDSA")) {
            displayState = LDSA;
        } else {
            displayState = NUMBER;
        }
        if (datalist.get(currentindex).has_diagnostics) {
            displayState = DIAGNOSTICS;
        }
        if (datalist.get(currentindex).calibrationOnly) {
            displayState = CALIBRATION_PRO;
        }
        // A group button is shown if any view in its group has data in any loaded time series, not
        // only in the newest file.
        ElectrometerButton.setVisible(hasData(ELECTROMETER_VIEWS));
        HVButton.setVisible(hasData(HV_VIEWS));
        LDSAbutton.setVisible(hasData(LDSA_VIEWS));
        numberButton.setVisible(hasData(NUMBER_VIEWS));
        diameterButton.setVisible(hasData(DIAMETER_VIEWS));
        surfaceButton.setVisible(hasData(SURFACE));
        massButton.setVisible(hasData(MASS));
        temperatureButton.setVisible(hasData(TEMPERATURE_VIEWS));
        RHButton.setVisible(hasData(RH_VIEWS));
        FlowButton.setVisible(hasData(FLOW_VIEWS));
        BatteryButton.setVisible(hasData(BATTERY));
        pumpCurrentButton.setVisible(hasData(PUMPCURRENT));
        gainButton.setVisible(hasData(GAIN));
        // The XY comparison needs at least two comparable files; the daily profile needs one.
        xyButton.setVisible(XYComparisonView.comparable(datalist).size() >= 2);
        dailyButton.setVisible(!XYComparisonView.comparable(datalist).isEmpty());
        // The gain-adjust toggle follows the gain button's visibility and starts unselected after
        // every load.
        gainAdjustButton.setVisible(gainButton.isVisible());
        gainAdjustButton.setSelected(false);
        adjustGain = false;
        // The time bounds are computed before drawing, because zoomout and the initial range
        // depend on them.
        find_min_max_times();
        renderChart(false, displayState);
        renderTable();
        // With several files the view is widened to the combined time range of all of them, plus
        // margins.
        if (numfiles > 1) {
            zoomout();
        }
    }

    /**
     * Files of the current batch still loading. It is decremented only on the event thread, inside
     * notify.
     */
    public int files_to_load = 0;

    /**
     * Receives messages from the loading threads. Each "success" counts one file down on the event
     * thread, and postdoload runs there once, when the last file of the batch reports. Any other
     * message, including null, is shown in the status line.
     */
    @Override
    public void notify(String message) {
        if (message != null && message.equals("success")) {
            // The count-down is posted to the event thread, so successes from several loader
            // threads are applied one at a time, and postdoload runs on the event thread after the
            // last one.
            SwingUtilities.invokeLater(() -> {
                files_to_load--;
                if (files_to_load == 0) {
                    postdoload();
                }
            });
        } else {
            statusMessageLabel.setText(message);
        }
    }

    /**
     * Pushes all user-selected display and export settings (aligned averages,
     * averaging interval, export options, time display mode) to a data file and
     * subscribes this view for status and completion notifications.
     */
    private void setDataSettings(solvorixData d) {
        if (d == null) {
            return;
        }
        d.alignAverages = alignAverages;
        // averagingState is turned into seconds here; for example, state 5 gives an averageOver of
        // 300.
        d.averageOver = average[averagingState];
        d.exportAuxiliaryData = exportAuxiliaryData;
        d.exportTimeStamp = exportTimeStamp;
        d.exportUnits = exportUnits;
        d.setUseTimeSinceMidnight(useTimeSinceMidnight);
        d.callback = this;
    }

    /**
     * Merges loaded files through FileJoin.join, which returns the resulting list and appends its
     * log text to report. A result of the same size means nothing was merged, and the loaded data
     * is left as it was. After a merge, the list is replaced, the table shows the first entry, and
     * the chart is redrawn over the full combined time range.
     */
    private void joinFiles() {
        if (datalist.size() < 2) {
            JOptionPane.showMessageDialog(getFrame(),
                    "Load several files of the same device first"
                    + " (they can be selected together in the Open dialog).",
                    "Join files", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        StringBuilder report = new StringBuilder();
        List<solvorixData> joined = FileJoin.join(datalist, report);
        if (joined.size() == datalist.size()) {
            JOptionPane.showMessageDialog(getFrame(),
                    "Nothing to join: files can be joined if they are from"
                    + " the same device (serial number) and have the same columns.",
                    "Join files", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        logger.info(report.toString().trim());
        datalist.clear();
        datalist.addAll(joined);
        currentindex = 0;
        numfiles = datalist.size();

        xyButton.setVisible(XYComparisonView.comparable(datalist).size() >= 2);
        find_min_max_times();
        renderChart(false, displayState);
        renderTable();
        zoomout();
    }

    /**
     * Returns the x-axis bounds of the time plot on display, in epoch milliseconds. It returns
     * infinite bounds, meaning all data, when no chart exists or the current view is not a time
     * plot.
     */
    private double[] zoomedRange() {
        if (chartPanel == null || PlotData.view(displayState) == null) {
            return new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
        }
        org.jfree.data.Range r = ((XYPlot) chartPanel.getChart().getPlot()).getDomainAxis().getRange();
        return new double[]{r.getLowerBound(), r.getUpperBound()};
    }

    private void markInterval() {
        if (datalist.isEmpty() || PlotData.view(displayState) == null) {
            JOptionPane.showMessageDialog(getFrame(),
                    "Show a time plot and zoom to the time range to mark.",
                    "Mark interval", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        double[] r = zoomedRange();
        // Intervals.mark returns true when the marks changed. The chart is then redrawn with its x
        // range kept, and renderMultiFileData draws the new markers through addMarkers.
        if (intervals.mark(getFrame(), r[0], r[1])) {
            renderChart(true, displayState);
        }
    }

    private void showStatistics() {
        // A time plot gives statistics for its own quantity. The daily profile uses the quantity
        // it profiles, with the range recorded when the profile was opened. Any other view gives
        // -1, which leads to the hint message.
        int state = PlotData.view(displayState) != null ? displayState
                : (displayState == DAILYPROFILE ? profileState : -1);
        if (datalist.isEmpty() || state < 0) {
            JOptionPane.showMessageDialog(getFrame(),
                    "Show the time plot of the quantity first.",
                    "Statistics", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        double[] r = displayState == DAILYPROFILE
                ? new double[]{profileFromMillis, profileToMillis} : zoomedRange();
        // The chart is redrawn only when Intervals reports a change and a time plot is shown, so
        // that its markers update.
        if (intervals.showStatistics(getFrame(), datalist, state, showAll,
                r[0], r[1]) && PlotData.view(displayState) != null) {
            renderChart(true, displayState);
        }
    }

    /**
     * TimeOffsetView returns the files whose clock offset the user changed, or an empty list if
     * none was changed. Files with aligned averages are recalculated after the change. The time
     * bounds, the chart with its x range kept, and the table are then refreshed.
     */
    private void correctClock() {
        if (datalist.isEmpty()) {
            return;
        }
        List<solvorixData> changed = TimeOffsetView.ask(getFrame(), datalist,
                datalist.get(currentindex), displayState, showAll);
        if (changed.isEmpty()) {
            return;
        }
        for (solvorixData d : changed) {
            if (d.alignAverages) {
                d.recalculate();
            }
            logger.info("clock correction of " + XYComparisonView.name(d)
                    + ": " + d.clockOffset + " s");
        }
        find_min_max_times();
        renderChart(true, displayState);
        renderTable();
    }

    /**
     * Fills column 1 from the file at currentindex, writing both the backing array and the model.
     * The pattern keeps at most two decimals, so 3.14159 shows as "3.14" and 12.0 as "12".
     * Hardware shows "-" when its version is not positive, and the gain shows "-" unless the file
     * version is above FILEVERSION_TEM.
     */
    void renderTable() {
        DecimalFormat df = new DecimalFormat("##.##");
        solvorixData d = datalist.get(currentindex);
        Object[] values = {
            d.FullFilename,
            d.startDate,
            d.startTime,
            d.SerialNumber,
            d.HWversion > 0 ? df.format(d.HWversion) : "-",
            df.format(d.SWversion),
            df.format(d.LDSAmin),
            df.format(d.minutesOfOperation) + " min",
            df.format(d.calConstant),
            d.calDate,
            d.fileVersion > solvorixData.FILEVERSION_TEM ? d.storedgain : "-"};
        for (int r = 0; r < tabledata.length; r++) {
            tabledata[r][1] = values[r];
            tableModel.setValueAt(values[r], r, 1);
        }
        table.repaint();
    }

    private void saveMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Each time series is saved separately, through its own SaveData dialog. When a GPS track
        // is loaded, it is matched first, which asks about alignment once per file.
        for (solvorixData item : datalist) {
            if (!item.isTimeSeries()) {
                continue; // only time series are saved
            }
            if (gpslist != null) {
                matchDataToGPS(item);
            }
            // SaveData returns the folder to remember; null keeps the previous one.
            savedatadirectory = java.util.Objects.requireNonNullElse(item.SaveData(datadirectory, savedatadirectory), savedatadirectory);
        }
        savePreferences();
    }

    private void ElectrometerButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(ELECTROMETER_VIEWS);
    }

    private void HVButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(HV_VIEWS);
    }

    private void LDSAbuttonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(LDSA_VIEWS);
    }

    private void temperatureButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(TEMPERATURE_VIEWS);
    }

    private void averagingButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The step goes backwards when Ctrl is held; otherwise it goes forwards.
        if ((evt.getModifiers() & java.awt.event.ActionEvent.CTRL_MASK) != 0) {
            // With Ctrl held, the step goes backwards modulo nine, so state 0 (1 s) goes back to 8
            // (one hour). The forward step goes from 8 back to 0.
            averagingState = (averagingState + average.length - 1) % average.length;
        } else {
            averagingState = (averagingState + 1) % average.length;
        }
        // The new step is stored even when no data is loaded.
        savePreferences(); // remember next time too
        setAveragingIcon();
        if (datalist == null) {
            return;
        }
        if (datalist.size() == 0) {
            return;
        }
        if (datalist.get(currentindex) == null) {
            return;
        }
        // Every file gets the new interval and is re-averaged before the redraw, so all series
        // share the same averaging.
        for (int i = 0; i < datalist.size(); i++) {
            setDataSettings(datalist.get(i));
            datalist.get(i).recalculate();
        }

        logger.info("averaging " + average[averagingState] + " s");
        renderChart(true, displayState); // retain zoom level if possible
        renderTable();
    }

    private void setAveragingIcon() {
        // The icon names follow the order of average, entry for entry, so averagingState indexes
        // both.
        String[] icons = {"Av1s.png", "Av5s.png", "Av10s.png", "Av30s.png", "Av1min.png", "Av5min.png", "Av10min.png", "Av30min.png", "Av1hour.png"};
        setIcon(averagingButton, icons[averagingState]);
    }

    private void setMultiFileIcon() {
        // set the icon properly
        setIcon(FileModeButton, multifiles ? "multifile.png" : "singlefile.png");
    }

    /**
     * Loads an icon from the resource map's resource folder by file name. The file must exist
     * there, because a null URL cannot build an ImageIcon.
     */
    private void setIcon(JButton b, String s) {
        ResourceMap resourceMap = this.getResourceMap();
        String filename = resourceMap.getResourcesDir() + s;
        java.net.URL url = resourceMap.getClassLoader().getResource(filename);
        b.setIcon(new ImageIcon(url));
    }

    private void previousFileButtonActionPerformed(java.awt.event.ActionEvent evt) {
        loadNextFile(-1);
    }

    private void nextFileButtonActionPerformed(java.awt.event.ActionEvent evt) {
        loadNextFile(1);
    }

    /**
     * Loads the neighbouring entry, in name order, of the directory that holds the current file,
     * wrapping at both ends. Stepping +1 from the last entry gives entry 0, and stepping -1 from
     * the first gives the last. The listing contains every entry, not only data files. If the
     * current name is not found, nothing is loaded.
     */
    private void loadNextFile(int addindex) {
        File[] files = new File[1];
        int found = -1;
        if (datadirectory.getParentFile() == null) {
            return; // no file loaded yet, and no folder to step through
        }
        // list returns bare names of every entry. The sort is plain String order, which is
        // case-sensitive, so "B.txt" sorts before "a.txt".
        String[] filelist = datadirectory.getParentFile().list();
        java.util.Arrays.sort(filelist);
        // Entry names in one folder are unique, so at most one index matches.
        for (int i = 0; i < filelist.length; i++) {
            if (filelist[i].equals(datadirectory.getName())) {
                found = i + addindex;
                if (found > filelist.length - 1) {
                    found = 0;
                }
                if (found < 0) {
                    found = filelist.length - 1;
                }
            }
        }
        // The step loads through the array version of doload, so in multi-file mode the neighbour
        // is appended instead of replacing the current data.
        if (found != -1) {
            datadirectory = new File(datadirectory.getParentFile(), filelist[found]);
            files[0] = datadirectory;
            doload(files);
        }
    }

    private void showAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Despite the button's name, this handler switches between the calibration views and
        // leaves showAll unchanged. With both Pro values and curves present, it shows Pro when the
        // standard view is on display, and the standard view otherwise. With Pro values alone it
        // shows Pro, and without Pro values it shows the standard view.
        boolean pro = false;
        boolean curves = false;
        for (solvorixData d : datalist) {
            pro |= d.proCalValues != null;
            curves |= d.has_calibration;
        }
        // toggle between the standard and the Pro calibration view, with Pro
        // calibration alone taking the first state so that it is never hidden
        renderChart(true, pro && (displayState == CALIBRATION_STD || !curves)
                ? CALIBRATION_PRO : CALIBRATION_STD);
    }

    private void zoomOutButtonActionPerformed(java.awt.event.ActionEvent evt) {
        zoomout();
    }

    /**
     * Zooms a time plot out to all data with margins. It widens the y range by a tenth of its span
     * on each side and sets the x range to the loaded time span plus a twentieth on each side. For
     * example, y 0 to 100 becomes -10 to 110, and a time span of 0 to 1,000,000 ms becomes -50,000
     * to 1,050,000. Other views, and an empty time span, just restore the chart's auto bounds.
     */
    private void zoomout() {
        if (chartPanel == null) {
            return;
        }                           // no plot on display
        if (PlotData.view(displayState) == null || mintime >= maxtime) {
            chartPanel.restoreAutoBounds();
            return;
        }
        JFreeChart chart = chartPanel.getChart();           // get the currently displayed chart
        XYPlot plot = (XYPlot) chart.getPlot();                    // get the plot 
        org.jfree.data.Range r = plot.getRangeAxis().getRange();
        double minimum = r.getLowerBound();
        double maximum = r.getUpperBound();
        double delta = (maximum - minimum);
        minimum = minimum - delta / 10;
        maximum = maximum + delta / 10;
        plot.getRangeAxis().setRange(minimum, maximum);
        delta = (maxtime - mintime);
        plot.getDomainAxis().setRange(mintime - delta / 20, maxtime + delta / 20);
    }

    /**
     * Files in datalist as of the last load or join.
     */
    int numfiles = 0;
    /**
     * Time bounds in epoch milliseconds. find_min_max_times overwrites them, leaving mintime above
     * maxtime when no time series is loaded, which makes zoomout fall back to auto bounds.
     */
    long mintime = 2000000000000L;
    long maxtime = 0L;

    private void RHButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(RH_VIEWS);
    }

    private void helpMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Each help dialog is created once, modal, centred on the main frame, and reused on later
        // calls.
        if (helpBox == null) {
            JFrame mainFrame = solvorixApp.getApplication().getMainFrame();
            helpBox = new HelpBox(mainFrame, true);
            helpBox.setLocationRelativeTo(mainFrame);
            helpBox.setTitle(null);
        }
        solvorixApp.getApplication().show(helpBox);
    }

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void GPSMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The chooser returns null on cancel, so no GPS data is loaded.
        File f = selectdirectory(datadirectory, "Choose GPX data file to open", "gpx", "GPS exchange format files (.gpx)");
        if (f == null) {
            return;
        }
        GPXparser gpx = new GPXparser(f);
        gpx.parseDocument();
        gpslist = gpx.getGPSlist();
        // A failed or empty parse still sets gpslist; the parser's message is always shown in a
        // warning dialog.
        statusMessageLabel.setText("GPS data loaded; " + gpslist.size() + " waypoints found");
        logger.info("GPS track " + f.getName() + ": " + gpslist.size() + " points");
        JOptionPane.showMessageDialog(null, gpx.message, "Alert", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shifts d onto the GPS track. The lag is the data's end time minus the time of the last GPS
     * point, in milliseconds, and it is set to 0 unless the user agrees to align the ends. For
     * example, data ending 30 s after the track gives a lag of 30,000 ms, shown as "30 seconds";
     * the integer division drops any fraction.
     */
    private void matchDataToGPS(solvorixData d) {
        long lag = GpsExport.dataStartEnd(d)[1] - gpslist.get(gpslist.size() - 1).time_ms;
        if (JOptionPane.showConfirmDialog(null, "Do you want to align ends of files?", "Time alignment", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            lag = 0;
        }
        JOptionPane.showMessageDialog(null, "shifted time by " + lag / 1000 + " seconds");
        GpsExport.match(d, gpslist, lag);
    }

    private void KMLMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // currentindex is checked first, so get is never called with -1.
        if (currentindex < 0 || datalist.get(currentindex) == null) {
            statusMessageLabel.setText("You need to load both solvorix and GPS data for KMZ export");
            return;
        }
        if (gpslist == null) {
            statusMessageLabel.setText("You need to load both solvorix and GPS data for KMZ export");
            return;
        }
        matchDataToGPS(datalist.get(currentindex));
        File out = selectdirectory(datadirectory, "Choose KMZ data file to save to", "kmz", "Google Earth files (.kmz)");
        if (out == null) {
            return;
        }
        // The height-profile option, which is the default, uses KML_polyString.
        KMLgenerator kml = (kmloption == KMLOPTIONS_ANIMATEDTRACK) ? new KML_animatedLineString()
                : (kmloption == KMLOPTIONS_GXTRACK) ? new KML_gxTrack() : new KML_polyString();
        String outputname;
        try {
            outputname = GpsExport.writeKmz(gpslist, out, kml);
            logger.info("Google Earth file written: " + outputname);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "could not write " + out, ex);
            return;
        }
        // open the file in Google Earth via the Windows file protocol handler
        try {
            // rundll32 with FileProtocolHandler opens the written file with the application
            // registered for it in Windows. waitFor holds the event thread until that process
            // exits.
            Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", outputname}).waitFor();
        } catch (InterruptedException | IOException ex) {
            logger.log(Level.WARNING, "could not open " + outputname + " in Google Earth", ex);
        }
    }

    private void GPShelpMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        if (GPShelpBox == null) {
            JFrame mainFrame = solvorixApp.getApplication().getMainFrame();
            GPShelpBox = new GPShelpBox(mainFrame, true);
            GPShelpBox.setLocationRelativeTo(mainFrame);
        }
        solvorixApp.getApplication().show(GPShelpBox);
    }

    private void timeMidnightMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The new time mode is sent to every file and the chart is redrawn from scratch; no
        // recalculation is needed.
        useTimeSinceMidnight = !useTimeSinceMidnight;
        savePreferences();
        datalist.forEach(this::setDataSettings);
        renderChart(false, displayState);
    }

    private void alignAverageMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Switching alignment changes the averaging bins, so every file is recalculated before the
        // chart and table are redrawn.
        alignAverages = !alignAverages;
        savePreferences();
        datalist.forEach(this::setDataSettings);
        if (datalist.isEmpty() || datalist.get(0) == null) {
            return;
        }
        datalist.forEach(solvorixData::recalculate);
        renderChart(false, displayState);
        renderTable();
    }

    private void exportTimeStampMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The export options only affect saving, so they are stored and copied to the data objects
        // without a redraw.
        exportTimeStamp = !exportTimeStamp;
        savePreferences();
        datalist.forEach(this::setDataSettings);
    }

    private void exportAuxiliaryDataMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        exportAuxiliaryData = !exportAuxiliaryData;
        savePreferences();
        datalist.forEach(this::setDataSettings);
    }

    private void errorCodesMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        if (errorBox == null) {
            JFrame mainFrame = solvorixApp.getApplication().getMainFrame();
            errorBox = new ErrorBox(mainFrame, true);
            errorBox.setLocationRelativeTo(mainFrame);
        }
        solvorixApp.getApplication().show(errorBox);
    }

    private void BatteryButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Battery, gain, pump current, surface and mass each have a single view, so their buttons
        // render it directly instead of cycling.
        renderChart(true, BATTERY);
    }

    private void FlowButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(FLOW_VIEWS);
    }

    private void gainButtonActionPerformed(java.awt.event.ActionEvent evt) {
        renderChart(true, GAIN);
    }

    private void pumpCurrentButtonActionPerformed(java.awt.event.ActionEvent evt) {
        renderChart(true, PUMPCURRENT);
    }

    private void gainAdjustButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // adjustGain reaches PlotData in both collection and averaging, so the table and the
        // kept-range chart are redrawn.
        adjustGain = gainAdjustButton.isSelected();
        renderTable();
        renderChart(true, displayState);
    }

    private void numberButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(NUMBER_VIEWS);
    }

    private void diameterButtonActionPerformed(java.awt.event.ActionEvent evt) {
        cycle(DIAMETER_VIEWS);
    }

    private void KMLoptions_gxTrackActionPerformed(java.awt.event.ActionEvent evt) {
        // The three KML options act as a radio group: each handler selects its own item and clears
        // the other two.
        kmloption = KMLOPTIONS_GXTRACK;
        KMLoptions_animatedColorTrack.setSelected(false);
        KMLoptions_gxTrack.setSelected(true);
        KMLoptions_heightProfile.setSelected(false);
    }

    private void KMLoptions_animatedColorTrackActionPerformed(java.awt.event.ActionEvent evt) {
        kmloption = KMLOPTIONS_ANIMATEDTRACK;
        KMLoptions_animatedColorTrack.setSelected(true);
        KMLoptions_gxTrack.setSelected(false);
        KMLoptions_heightProfile.setSelected(false);
    }

    private void KMLoptions_heightProfileActionPerformed(java.awt.event.ActionEvent evt) {
        kmloption = KMLOPTIONS_HEIGHTPROFILE;
        KMLoptions_animatedColorTrack.setSelected(false);
        KMLoptions_gxTrack.setSelected(false);
        KMLoptions_heightProfile.setSelected(true);
    }

    private void FileModeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The mode only applies to the next load. It is stored with the next savePreferences call,
        // for example when a load starts.
        multifiles = !multifiles;
        setMultiFileIcon();
    }

    private void surfaceButtonActionPerformed(java.awt.event.ActionEvent evt) {
        renderChart(true, SURFACE);
    }

    private void massButtonActionPerformed(java.awt.event.ActionEvent evt) {
        renderChart(true, MASS);
    }

    private void exportUnitsMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        exportUnits = !exportUnits;
        savePreferences();
        datalist.forEach(this::setDataSettings);
    }

    private void logscaleMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // The chart is redrawn with its x range kept; renderMultiFileData builds the log axis when
        // the mode is logarithmic.
        if (yAxisMapping == LINEAR) {
            yAxisMapping = LOGARITHMIC;
        } else {
            yAxisMapping = LINEAR;
        }
        renderChart(true, displayState);
    }

    // views cycled through by the group buttons of the toolbar
    private static final int[] ELECTROMETER_VIEWS = {ELECTROMETER, ELECTROMETERZERO, ELECTROMETER2, ELECTROMETER2ZERO, AMPLITUDES, AMPLITUDES_FA, RATIO,
            I1, Q1, I2, Q2, QUADRATURE_PHASEANGLE};

    private static final int[] HV_VIEWS = {UCOR, ONSET, IDIFF, IDIFFOFFSET, IDIFF_AVERAGE, IDIFF_STDEV, LAG_ON, LAG_OFF, DEPVOLTAGE};
    private static final int[] LDSA_VIEWS = {LDSA, LDSACORR, LOWPERCENTILE};
    private static final int[] TEMPERATURE_VIEWS = {TEMPERATURE, T_HEATER, TEMPERATUREBOX, HEATERPWM, PRESSURE, HEIGHT};
    private static final int[] RH_VIEWS = {HUMIDITY, PARTIALPRESSURE, DEWPOINT, CO2};
    private static final int[] FLOW_VIEWS = {FLOW, PHASEANGLE};
    private static final int[] NUMBER_VIEWS = {NUMBER, AVERAGESIZEDISTRIBUTION, SIZEDISTRIBUTION, SIZECLASSES};
    private static final int[] DIAMETER_VIEWS = {DIAMETER, SIGMA};
    private JButton BatteryButton;
    private JButton ElectrometerButton;
    private JButton FileModeButton;
    private JButton FlowButton;
    private JMenuItem GPSMenuItem;
    private JMenuItem GPShelpMenuItem;
    private JButton HVButton;
    private JMenuItem KMLMenuItem;
    private JCheckBoxMenuItem KMLoptions_animatedColorTrack;
    private JCheckBoxMenuItem KMLoptions_gxTrack;
    private JCheckBoxMenuItem KMLoptions_heightProfile;
    private JButton LDSAbutton;
    private JButton OpenButton;
    private JButton RHButton;
    private JButton SaveButton;
    private JCheckBoxMenuItem alignAverageMenuItem;
    private JButton averagingButton;
    private JButton diameterButton;
    private JMenuItem errorCodesMenuItem;
    private JCheckBoxMenuItem exportAuxiliaryDataMenuItem;
    private JCheckBoxMenuItem exportTimeStampMenuItem;
    private JCheckBoxMenuItem exportUnitsMenuItem;
    private JToggleButton gainAdjustButton;
    private JButton gainButton;
    private JButton xyButton;
    private JButton autoscaleButton;

    /**
     * Shows the next available view in the given group; cycles if currently in
     * the group. If no view of the group holds data, the first view of the
     * group is shown unless the current view already belongs to the group.
     */
    private void cycle(int[] views) {
        // pos is where the current view sits in the group, or -1. For example, with {FLOW,
        // PHASEANGLE} and FLOW shown, PHASEANGLE is tried first and then FLOW again. From outside
        // the group, views[0] is tried first.
        int pos = -1;
        for (int k = 0; k < views.length; k++) {
            if (views[k] == displayState) {
                pos = k;
            }
        }
        for (int k = 1; k <= views.length; k++) {
            int next = views[(pos + k) % views.length];
            if (hasData(next)) {
                showView(next);
                return;
            }
        }
        // When no view has data and the current view is already in the group, nothing changes.
        if (pos < 0) {
            showView(views[0]); // make sure the group button shows something
        }
    }

    /**
     * True if any of the given views has data.
     */
    private boolean hasData(int... states) {
        for (int state : states) {
            if (hasData(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The size-distribution views depend on each file's has_realsizedistribution flag, whatever
     * its type. Any other view needs a PlotData view, plus at least one time-series file in which
     * PlotData finds its data. Codes without a PlotData view, such as DIAGNOSTICS, give false.
     */
    private boolean hasData(int state) {
        if (state == AVERAGESIZEDISTRIBUTION || state == SIZEDISTRIBUTION) {
            for (solvorixData d : datalist) {
                if (d.has_realsizedistribution) {
                    return true;
                }
            }
            return false;
        }
        PlotData.View view = PlotData.view(state);
        if (view == null) {
            return false;
        }
        for (solvorixData d : datalist) {
            if (d.isTimeSeries() && PlotData.hasData(view, d)) {
                return true;
            }
        }
        return false;
    }

    private void showView(int state) {
        // The size-distribution views bypass renderChart, so they set displayState themselves and
        // clear the average rows before drawing.
        if (state == AVERAGESIZEDISTRIBUTION) {
            displayState = state;
            showAveragesInView(0, 0);
            renderAverageSizeDist();
        } else if (state == SIZEDISTRIBUTION) {
            displayState = state;
            showAveragesInView(0, 0);
            renderSizeDist();
        } else {
            renderChart(true, state);
        }
    }

    /**
     * Set by the autoscale button while a size distribution is shown; new size-distribution charts
     * then scale their color bar to the data in view.
     */
    private boolean sizeDistributionAutoZ = false;
    /**
     * The last XY comparison the user chose; renderXYComparison redraws from it.
     */
    private XYComparisonView.Choice xyChoice;
    private JButton dailyButton;
    private final Intervals intervals = new Intervals();
    private JMenuItem markIntervalItem;
    private JMenuItem statisticsItem;
    /**
     * The epoch-millisecond bounds passed to DailyProfile and to the statistics. Infinite values
     * mean all data.
     */
    private int profileState = LDSA; // the single quantity last shown in a time plot
    private double profileFromMillis, profileToMillis;
    /**
     * The epoch-millisecond bounds passed to the XY comparison. Infinite values mean all data.
     */
    private double xyFromMillis, xyToMillis;

    private void autoscaleButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // In the size-distribution view, autoscale switches the color scale of every
        // size-distribution panel between the highest value in view and the fixed maximum. The
        // theme is applied again after the scale changes. Other charts with an XYPlot get their y
        // axis autoscaled instead.
        if (displayState == SIZEDISTRIBUTION) {
            sizeDistributionAutoZ = !sizeDistributionAutoZ; // flip autoscalable colorbar
            for (Component c : jPanel1.getComponents()) {
                if (c instanceof ChartPanel && ChartScaling.isSizeDistribution(((ChartPanel) c).getChart())) {
                    JFreeChart sd = ((ChartPanel) c).getChart();
                    ChartScaling.setSizeDistributionScale(sd,
                            sizeDistributionAutoZ ? ChartScaling.maxZInView(sd.getXYPlot()) : ChartScaling.SIZE_DISTRIBUTION_Z_MAX);
                    ChartTheme.apply(sd, darkMode);
                }
            }
        } else if (chartPanel != null && chartPanel.getChart().getPlot() instanceof XYPlot) {
            ChartScaling.autoscaleY(chartPanel.getChart().getXYPlot());
        }
    }

    private void xyButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // A null choice means the dialog was cancelled.
        XYComparisonView.Choice choice = XYComparisonView.ask(getFrame(), datalist,
                datalist.isEmpty() ? null : datalist.get(currentindex), displayState);
        if (choice == null) {
            return;
        }
        xyFromMillis = Double.NEGATIVE_INFINITY;
        xyToMillis = Double.POSITIVE_INFINITY;
        // Starting from a time plot, the comparison is limited to the zoomed interval; from any
        // other view it covers all data.
        if (chartPanel != null && PlotData.view(displayState) != null) {
            org.jfree.data.Range r = ((XYPlot) chartPanel.getChart().getPlot()).getDomainAxis().getRange();
            xyFromMillis = r.getLowerBound(); // honor the zoomed interval
            xyToMillis = r.getUpperBound();
        }
        xyChoice = choice;
        renderChart(false, XYCOMPARE);
    }

    private void dailyButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // A second press returns to the time plot of the profiled quantity, drawn at its full
        // range.
        if (displayState == DAILYPROFILE) {
            renderChart(false, profileState); // toggle back
            return;
        }
        profileFromMillis = Double.NEGATIVE_INFINITY;
        profileToMillis = Double.POSITIVE_INFINITY;
        // Coming from a time plot, the profile takes that plot's quantity and zoomed interval.
        // From another view it keeps the last quantity, or falls back to LDSA, or to NUMBER when
        // LDSA has no data.
        if (PlotData.view(displayState) != null) {
            profileState = displayState;
            if (chartPanel != null) { // honor the zoomed interval
                org.jfree.data.Range r = ((XYPlot) chartPanel.getChart().getPlot()).getDomainAxis().getRange();
                profileFromMillis = r.getLowerBound();
                profileToMillis = r.getUpperBound();
            }
        } else if (!hasData(profileState)) {
            profileState = hasData(LDSA) ? LDSA : NUMBER;
        }
        renderChart(false, DAILYPROFILE);
    }

    private void renderXYComparison() {
        // the reference can be missing after joining or reopening files
        if (xyChoice == null || !datalist.contains(xyChoice.reference)) {
            return;
        }
        // The comparison uses the reference file's averaging interval, so every file is compared
        // at that interval.
        JFreeChart xy = XYComparisonView.chart(datalist, xyChoice.reference,
                xyChoice.quantity, xyChoice.reference.averageOver,
                xyFromMillis, xyToMillis, showAll, yAxisMapping == LOGARITHMIC, colors);
        if (chartPanel != null) {
            jPanel1.removeAll();
        }
        chartPanel = themed(xy);
        jPanel1.add(chartPanel);
        jPanel1.doLayout();
        jPanel1.revalidate();
    }

    /**
     * Draws a view: time-plot codes go to renderMultiFileData, and the other codes go to their
     * renderers. The check on retainXrange reads displayState before it is overwritten, because an
     * x range only carries over from one time plot to another.
     */
    private void renderChart(boolean retainXrange, int state) {
        if (PlotData.view(displayState) == null) {
            retainXrange = false; // the x range only carries over between time plots
        }
        displayState = state;

        PlotData.View view = PlotData.view(state);
        if (view != null) {
            // Depletion voltage and gain without data return without redrawing, though
            // displayState already holds the new code.
            if ((state == DEPVOLTAGE || state == GAIN) && !hasData(state)) {
                return; // nothing to display
            }
            renderMultiFileData(view.title, "Time", view.yAxis, view.caption, retainXrange, true, state);
            return;
        }

        // Views that are not time plots get no average rows, so the rows from the previous chart
        // are removed.
        showAveragesInView(0, 0);
        switch (displayState) {
            case DIAGNOSTICS:
                renderDiagnostics();
                break;

            case CALIBRATION_STD:
                renderCalibration();
                break;

            case XYCOMPARE:
                renderXYComparison();
                break;

            case CALIBRATION_PRO:
                renderCalibrationPro();
                break;

            case DAILYPROFILE: {
                JFreeChart profile = DailyProfile.chart(datalist, profileState,
                        showAll, profileFromMillis, profileToMillis,
                        yAxisMapping == LOGARITHMIC, colors);
                jPanel1.removeAll();
                chartPanel = themed(profile);
                jPanel1.add(chartPanel);
                jPanel1.doLayout();
                jPanel1.revalidate();
                break;
            }
        }
    }

    /**
     * Sets mintime and maxtime to the earliest start and the latest end over all time-series
     * files. The end is the start plus maxTimeInSeconds; for example, a start at 12:00:00 with
     * 3600 s ends at 13:00:00. For the SMPS and NANOSCAN file versions, maxTimeInSeconds is read
     * as an absolute time instead. Second truncates both to whole seconds.
     */
    void find_min_max_times() {
        mintime = Integer.MAX_VALUE * 1000L;
        maxtime = Integer.MIN_VALUE * 1000L;
        for (int index = 0; index < datalist.size(); index++) {
            if (!datalist.get(index).isTimeSeries()) {
                continue;
            }
            Calendar c = datalist.get(index).convertStartDateToCalendar();
            Second start = new Second(new Date(c.getTimeInMillis()));
            Second end = new Second(new Date(c.getTimeInMillis() + datalist.get(index).maxTimeInSeconds * 1000L));
            // these file versions store absolute times
            if (datalist.get(index).fileVersion == solvorixData.FILEVERSION_SMPS
                    || datalist.get(index).fileVersion == solvorixData.FILEVERSION_NANOSCAN) {
                end = new Second(new Date(datalist.get(index).maxTimeInSeconds * 1000L));
            }

            if (start.getFirstMillisecond() < mintime) {
                mintime = start.getFirstMillisecond();
            }
            if (end.getFirstMillisecond() > maxtime) {
                maxtime = end.getFirstMillisecond();
            }
        }
    }

    /**
     * Builds one time chart from all time-series files. Each file gets eight series, filled by
     * PlotData.collect and added only if the first one has points. The y range is fixed to the
     * data, or on a log axis is lifted to a positive lower bound. The x range can be taken from
     * the previous chart. The method also wires the popup items and the listener that keeps the
     * average rows up to date.
     */
    void renderMultiFileData(String title, String xaxis, String yaxis, String caption, boolean retainXrange,
            boolean useTimeAverage, int state) {
        double lower = 0, upper = 0;
        PlotDataset dataset = new PlotDataset();
        double minimum = 1e10, maximum = -1e10;
        for (int index = 0; index < datalist.size(); index++) {
            if (!datalist.get(index).isTimeSeries()) {
                continue;
            }
            String key = title + " " + datalist.get(index).SerialNumber;

            // Each file gets eight series, and PlotData.collect sends each point to one of them by
            // index. t is in seconds from the file's start; for example, a start of 1,000,000 ms
            // and t = 2.5 give an x of 1,002,500 ms.
            PlotDataset.Series[] series = new PlotDataset.Series[8];
            for (int k = 0; k < series.length; k++) {
                series[k] = new PlotDataset.Series(key);
            }
            long start = datalist.get(index).convertStartDateToCalendar().getTimeInMillis();
            PlotData.collect(datalist.get(index), state, showAll, adjustGain,
                    (seriesIndex, t, value) -> series[seriesIndex].add(start + t * 1000.0, value));

            String serial = datalist.get(index).SerialNumber;
            // Series keys are renamed per view, so the legend tells the channels apart; size
            // classes get their bin labels.
            if (state == UCOR || state == IDIFF) {
                series[0].key = serial + " hi";
                series[1].key = serial + " lo";
            }
            if (state == AMPLITUDES || state == AMPLITUDES_FA) {
                for (int k = 0; k < 5; k++) {
                    series[k].key = serial + " A" + (k + 1);
                }
            }
            if (state == SIZECLASSES) {
                String[] bins = {"n10", "n16", "n26", "n43", "n70", "n114", "n185", "n300"};
                for (int k = 0; k < series.length; k++) {
                    series[k].key = bins[k];
                }
            }

            // A file whose first series is empty adds nothing, even if other series have points.
            // The y limits cover the non-empty series of every contributing file.
            if (!series[0].isEmpty()) {
                for (PlotDataset.Series ser : series) {
                    if (!ser.isEmpty()) {
                        dataset.addSeries(ser);
                        minimum = Math.min(ser.min, minimum);
                        maximum = Math.max(ser.max, maximum);
                    }
                }

                // The kept x range is read from the chart still on display, and only when that
                // chart holds at least one series.
                if (chartPanel != null) {
                    XYPlot plot0 = (XYPlot) chartPanel.getChart().getPlot();
                    if (retainXrange) {
                        if ((plot0.getDataset() != null) && (plot0.getDataset().getSeriesCount() > 0)) {
                            lower = plot0.getDomainAxis().getRange().getLowerBound();
                            upper = plot0.getDomainAxis().getRange().getUpperBound();
                        }
                    }
                }
            }
        }

        JFreeChart timeSeriesChart = ChartFactory.createTimeSeriesChart(caption, "Time", yaxis, dataset, true, true, false);
        XYPlot plot = (XYPlot) timeSeriesChart.getPlot();    // get the plot 
        // time-aligned analysis annotations
        intervals.addMarkers(plot);
        if (dataset.totalPoints() > LARGE_PLOT_POINTS) {
            // down-sampling renderer keeps long time series readable and fast
            plot.setRenderer(new SamplingXYLineRenderer());
        }
        // white background with grey grid lines
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.GRAY);
        plot.setRangeGridlinePaint(Color.GRAY);
        // loop over multiple datafiles keeping track of unique colors
        if (datalist.size() > 1) {
            int unique = 0;
            int colorindex[] = new int[datalist.size()];
            int isunique[] = new int[datalist.size()];
            colorindex[0] = 0;
            isunique[0] = 1;
            for (int i = 1; i < datalist.size(); i++) {
                int isfound = 0;
                isunique[i] = 1;
                for (int j = 0; j < i; j++) {
                    if (datalist.get(i).SerialNumber.equals(datalist.get(j).SerialNumber)) {
                        isfound = 1;
                        colorindex[i] = colorindex[j];
                        isunique[j] = 0;
                    }
                }
                if (isfound == 0) {
                    unique++;
                    colorindex[i] = unique;
                }
            }
            timeSeriesChart.getXYPlot().getRenderer().setSeriesPaint(0, colors[0]);
            for (int i = 0; i < datalist.size(); i++) {
                // Indices wrap modulo 10, so the eleventh distinct serial reuses the first color.
                timeSeriesChart.getXYPlot().getRenderer().setSeriesPaint(i, colors[(colorindex[i] % 10)]);
                if (isunique[i] == 0) {
                    timeSeriesChart.getXYPlot().getRenderer().setSeriesVisibleInLegend(i, Boolean.FALSE);
                }
            }
        }

        // createTimeSeriesChart installs a DateAxis, so the cast holds; the ticks read
        // day.month.year hours:minutes.
        DateAxis axis = (DateAxis) plot.getDomainAxis();
        axis.setDateFormatOverride(new SimpleDateFormat("dd.MM.yyyy HH:mm"));
        // upper stays 0 unless a range was kept, so 0 means "no kept range".
        if (upper != 0) {
            plot.getDomainAxis().setRange(lower, upper);
        }
        // Without data, minimum stays at 1e10, above maximum, so the axis falls back to auto
        // range.
        if (minimum < maximum) {
            plot.getRangeAxis().setRange(minimum, maximum);
        } else {
            plot.getRangeAxis().setAutoRange(true);
        }
        if (yAxisMapping == LOGARITHMIC) {
            LogarithmicAxis yAxis = new LogarithmicAxis("Log Values");
            // The bounds are read after the linear range is set, so the log axis gets the same
            // span; for example, 0 to 500 becomes 0.1 to 500.
            lower = plot.getRangeAxis().getRange().getLowerBound();
            upper = plot.getRangeAxis().getRange().getUpperBound();
            // A logarithmic axis needs a positive lower bound, so a range that starts at or below
            // zero is lifted to 0.1; the log axis takes the range as it is swapped in.
            if (lower <= 0) {
                lower = 0.1;
            }
            yAxis.setRange(lower, upper);
            plot.setRangeAxis(yAxis);
        }
        // The old panel is removed before the new one is added, so the chart area holds one panel.
        if (chartPanel != null) {
            jPanel1.remove(chartPanel);
            jPanel1.removeAll();
        }
        chartPanel = themed(timeSeriesChart);
        // The chart's right-click menu repeats the mark and statistics items, using the same texts
        // and actions as the data menu.
        chartPanel.getPopupMenu().addSeparator();
        chartPanel.getPopupMenu().add(new JMenuItem(markIntervalItem.getText()))
                .addActionListener(e -> markInterval());
        chartPanel.getPopupMenu().add(new JMenuItem(statisticsItem.getText()))
                .addActionListener(e -> showStatistics());

        jPanel1.add(chartPanel);
        jPanel1.doLayout();

        // update the averages of the data in view whenever the plot changes
        plot.addChangeListener(new PlotChangeListener() {
            @Override
            public void plotChanged(PlotChangeEvent pce) {
                // The listener reads the chartPanel field when it fires, not the panel created
                // here.
                JFreeChart chart = chartPanel.getChart();
                XYPlot plot = (XYPlot) chart.getPlot();
                org.jfree.data.Range r = plot.getDomainAxis().getRange();
                showAveragesInView(r.getLowerBound(), r.getUpperBound());
            }
        });
        // compute and display the averages in view for the initial range
        org.jfree.data.Range shown = plot.getDomainAxis().getRange();
        showAveragesInView(shown.getLowerBound(), shown.getUpperBound());
    }

    /**
     * Shows, for each loaded dataset, the average of the quantity in view in
     * the currently displayed chart, in additional rows of the device summary
     * table. Nothing is added when a calibration or size-distribution view
     * is shown or the view is empty.
     */
    private void showAveragesInView(double lowerMillis, double upperMillis) {
        // remove the rows added for the previous chart (the summary rows above stay)
        while (tableModel.getRowCount() > tabledata.length) {
            tableModel.removeRow(tableModel.getRowCount() - 1);
        }
        PlotData.View view = PlotData.view(displayState);
        if (view == null) {
            return;
        }
        // A blank row, then a bold HTML header naming the quantity and its display unit.
        tableModel.addRow(new Object[]{"", ""});
        tableModel.addRow(new Object[]{"<html><b>Average in view</b></html>",
            "<html><b>" + view.caption + " [" + PlotData.displayUnit(view.yAxis) + "]</b></html>"});
        boolean severalFiles = datalist.size() > 1;
        for (solvorixData d : datalist) {
            if (!d.isTimeSeries()) {
                continue;
            }
            double start = d.convertStartDateToCalendar().getTimeInMillis();
            // The millisecond bounds become seconds from each file's start; for example, a lower
            // bound of 1,060,000 ms with a start of 1,000,000 ms gives 60 s. Several values per
            // file, one per series, are joined with " / ", and NaN entries are left out.
            double[] avg = PlotData.averageInRange(d, displayState, showAll, adjustGain,
                    (lowerMillis - start) / 1000.0, (upperMillis - start) / 1000.0);
            StringBuilder values = new StringBuilder();
            for (double a : avg) {
                if (!Double.isNaN(a)) {
                    values.append(values.length() > 0 ? " / " : "").append(formatAverage(a));
                }
            }
            // A file with no value in range gets no row.
            if (values.length() == 0) {
                continue;
            }
            // With several files, the file name follows the serial, so two files of one device can
            // be told apart.
            String device = d.SerialNumber
                    + (severalFiles ? " (" + d.FileName + ")" : "");
            tableModel.addRow(new Object[]{device, values.toString()});
        }
    }

    /**
     * Picks a pattern by magnitude: 12345.6 gives "12,346", 123.44 gives "123.4", 5.678 gives
     * "5.68", 0.05 gives "0.0500", and 0.000123 gives "1.23E-4".
     */
    private static String formatAverage(double v) {
        double a = Math.abs(v);
        String pattern = a >= 1000 ? "#,##0" : a >= 100 ? "0.0" : a >= 1 ? "0.00" : a >= 0.01 ? "0.0000" : "0.###E0";
        return new DecimalFormat(pattern).format(v);
    }

    /**
     * For each file with calibration data, steps r from 0.01 in steps of 0.01 while it stays below
     * 0.99. Each calibration turns r into a diameter, and a point is kept only inside its window:
     * cal1 above 10 up to 60, cal2 from 20 to 150, cal3 from 80 up to but not including 300. Keys
     * carry the list index so that series names stay distinct.
     */
    void renderCalibration() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        for (int index = 0; index < datalist.size(); index++) {
            if (datalist.get(index).has_calibration) {
                series = new XYSeries("cal 1 " + datalist.get(index).SerialNumber + " " + index);
                XYSeries cal2Series = new XYSeries("cal 2 " + datalist.get(index).SerialNumber + " " + index);
                XYSeries cal3Series = new XYSeries("cal 3 " + datalist.get(index).SerialNumber + " " + index);
                for (double r = 0.01; r < .99; r += .01) {
                    double tmp = datalist.get(index).cal1.P2cal_getdiameter(r);
                    if (tmp > 10 && tmp <= 60) {
                        series.add(tmp, r);
                    }
                    tmp = datalist.get(index).cal2.P2cal_getdiameter(r);
                    if (tmp >= 20 && tmp <= 150) {
                        cal2Series.add(tmp, r);
                    }
                    tmp = datalist.get(index).cal3.P2cal_getdiameter(r);
                    if (tmp >= 80 && tmp < 300) {
                        cal3Series.add(tmp, r);
                    }
                }

                dataset.addSeries(series);
                dataset.addSeries(cal2Series);
                dataset.addSeries(cal3Series);
            }
        }
        chart = ChartFactory.createXYLineChart("calibration curve", "diam", "cal", dataset, PlotOrientation.VERTICAL, true, false, false);

        chart.getXYPlot().setDomainAxis(new LogarithmicAxis("Diameter [nm]"));
        chart.getXYPlot().getRenderer().setSeriesPaint(0, colors[0]);
        // Series are colored in groups of three by position, and only the first of each group
        // appears in the legend.
        for (int i = 0; i < 3 * datalist.size(); i += 3) {
            chart.getXYPlot().getRenderer().setSeriesPaint(i, colors[(i / 3 % 10)]);
            chart.getXYPlot().getRenderer().setSeriesPaint(i + 1, colors[(i / 3 % 10)]);
            chart.getXYPlot().getRenderer().setSeriesPaint(i + 2, colors[(i / 3 % 10)]);
            chart.getXYPlot().getRenderer().setSeriesVisibleInLegend(i + 1, Boolean.FALSE);
            chart.getXYPlot().getRenderer().setSeriesVisibleInLegend(i + 2, Boolean.FALSE);
        }
        if (chartPanel != null) {
            chartPanel.getScaleX();
            jPanel1.remove(chartPanel);
            jPanel1.removeAll();
        }
        chartPanel = themed(chart);
        jPanel1.add(chartPanel);
        jPanel1.doLayout();
    }

    /**
     * Plots the P2 Pro calibration functions for channels A1–A5 (value vs
     * diameter) of all loaded files having such data.
     */
    void renderCalibrationPro() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        List<Color> paints = new ArrayList<>();
        for (solvorixData d : datalist) {
            if (d.proCalValues == null) {
                continue;
            }
            // The label is the serial, with the file name added when another file with Pro values
            // has the same serial. If the label is still taken, "#2", "#3" and so on are appended;
            // for example, two files with the same serial and the same file name give the second
            // one the suffix "#2".
            String label = d.SerialNumber;
            for (solvorixData other : datalist) {
                if (other != d && other.proCalValues != null
                        && other.SerialNumber.equals(d.SerialNumber)) {
                    label = d.SerialNumber + " (" + d.FileName + ")";
                }
            }
            int copy = 2;
            while (dataset.getSeriesIndex(label + " A1") >= 0) {
                label = d.SerialNumber + " (" + d.FileName + ") #" + copy;
                copy++;
            }
            for (int k = 0; k < 5; k++) {
                XYSeries s = new XYSeries(label + " A" + (k + 1));
                for (int row = 0; row < d.proCalDiameter.length; row++) {
                    // Only positive diameters and values are plotted, because both axes are
                    // logarithmic.
                    if (d.proCalDiameter[row] > 0 && d.proCalValues[row][k] > 0) {
                        s.add(d.proCalDiameter[row], d.proCalValues[row][k]);
                    }
                }
                dataset.addSeries(s);
                // The color follows the channel, so A1 has the same color in every file.
                paints.add(colors[k % colors.length]);
            }
        }
        chart = ChartFactory.createXYLineChart("P2 Pro calibration", "Diameter [nm]",
                "value", dataset, PlotOrientation.VERTICAL, true, true, false);
        XYPlot plot = (XYPlot) chart.getPlot();
        // log-log axes
        plot.setDomainAxis(new LogarithmicAxis("Diameter [nm]"));
        plot.setRangeAxis(new LogarithmicAxis("value"));
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.GRAY);
        plot.setRangeGridlinePaint(Color.GRAY);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
        float[][] dashes = {null, {8f, 4f}, {2f, 3f}, {8f, 3f, 2f, 3f}};
        for (int i = 0; i < paints.size(); i++) {
            renderer.setSeriesPaint(i, paints.get(i));
            // The dash pattern follows the file: i / 5 is the file's position among those plotted,
            // and the four patterns repeat. For example, series 7 belongs to the second file and
            // gets the {8, 4} dash.
            float[] dash = dashes[(i / 5) % dashes.length];
            renderer.setSeriesStroke(i, dash == null
                    ? new java.awt.BasicStroke(2f)
                    : new java.awt.BasicStroke(2f, java.awt.BasicStroke.CAP_BUTT,
                            java.awt.BasicStroke.JOIN_MITER, 10f, dash, 0f));
        }
        plot.setRenderer(renderer);
        jPanel1.removeAll();
        chartPanel = themed(chart);
        jPanel1.add(chartPanel);
        jPanel1.doLayout();
        jPanel1.revalidate();
    }

    /**
     * Reads fixed sample ranges from the raw arrays of each diagnostics file. It plots ucor
     * against idiff for the first 400 samples, idiff by index from 800 to 1699, and both
     * electrometers for the first 760 samples, and depletion voltage only when present. The raw
     * arrays must be at least that long. The result is three or four charts stacked in the chart
     * area.
     */
    void renderDiagnostics() {
        XYSeriesCollection dataset = new XYSeriesCollection();
        XYSeriesCollection pulsedataset = new XYSeriesCollection();
        XYSeriesCollection electrometerdataset = new XYSeriesCollection();
        XYSeriesCollection dvdataset = new XYSeriesCollection();
        boolean anyDV = false;
        for (int index = 0; index < datalist.size(); index++) {
            if (datalist.get(index).has_diagnostics) {
                series = new XYSeries("UI curve " + index);
                XYSeries pulseseries = new XYSeries("Pulses " + index);
                XYSeries electrometerseries = new XYSeries("Electrometer 1 " + index);
                XYSeries electrometer2series = new XYSeries("Electrometer 2 " + index);
                XYSeries dvseries = new XYSeries("DV " + index);
                for (int i = 0; i < 400; i++) {
                    series.add(datalist.get(index).channels.get("ucor").raw[i], datalist.get(index).channels.get("idiff").raw[i]);
                }
                for (int i = 800; i < 1700; i++) {
                    pulseseries.add(i, datalist.get(index).channels.get("idiff").raw[i]);
                }
                for (int i = 0; i < 760; i++) {
                    electrometerseries.add(i, datalist.get(index).channels.get("EM").raw[i]);
                    electrometer2series.add(i, datalist.get(index).channels.get("EM2").raw[i]);
                }
                if (datalist.get(index).channels.isPresent("depvoltage")) {
                    for (int i = 0; i < 760; i++) {
                        dvseries.add(i, datalist.get(index).channels.get("depvoltage").raw[i]);
                    }
                }
                dataset.addSeries(series);
                pulsedataset.addSeries(pulseseries);
                electrometerdataset.addSeries(electrometerseries);
                electrometerdataset.addSeries(electrometer2series);
                if (datalist.get(index).channels.isPresent("depvoltage")) {
                    dvdataset.addSeries(dvseries);
                    anyDV = true;
                }
            }
        }
        chart = ChartFactory.createXYLineChart("UI curve", "ucor", "idiff", dataset, PlotOrientation.VERTICAL, true, false, false);
        JFreeChart pulsechart = ChartFactory.createXYLineChart("Pulses", "time [cs]", "idiff", pulsedataset, PlotOrientation.VERTICAL, true, false, false);
        JFreeChart electrometerchart = ChartFactory.createXYLineChart("Electrometers", "time [cs]", "mV", electrometerdataset, PlotOrientation.VERTICAL, true, false, false);
        JFreeChart dvchart = null;
        if (anyDV) {
            dvchart = ChartFactory.createXYLineChart("DV", "time [cs]", "V", dvdataset, PlotOrientation.VERTICAL, true, false, false);
        }
        if (chartPanel != null) {
            chartPanel.getScaleX();
            jPanel1.remove(chartPanel);
            jPanel1.removeAll();
        }
        chartPanel = themed(chart);
        chartPanel2 = themed(pulsechart);
        ChartPanel chartPanel3 = themed(electrometerchart);

        XYPlot plot = (XYPlot) chart.getPlot();    // get the plot 
        // The UI curve starts with fixed axis ranges, 0 to 8 on y and 0 to 5000 on x, whatever the
        // data.
        plot.getRangeAxis().setRange(0, 8);
        plot.getDomainAxis().setRange(0, 5000);
        jPanel1.add(chartPanel);
        jPanel1.add(chartPanel2);
        jPanel1.add(chartPanel3);
        if (anyDV) {
            ChartPanel chartPanel4 = themed(dvchart);
            jPanel1.add(chartPanel4);
        }
        jPanel1.doLayout();
    }

    /**
     * Adds one size-distribution chart per file that has one; chartPanel ends up holding the last
     * panel. New charts take the autoscaled color bar when that option is on, and all their time
     * axes are linked.
     */
    void renderSizeDist() {

        if (chartPanel != null) {
            chartPanel.getScaleX();
            jPanel1.remove(chartPanel);
            jPanel1.removeAll();
        }

        List<org.jfree.chart.axis.ValueAxis> timeAxes = new ArrayList<>();
        for (int index = 0; index < datalist.size(); index++) {
            if (datalist.get(index).has_realsizedistribution) {
                JFreeChart mychart = SizeDistributionChart.create(datalist.get(index));
                if (sizeDistributionAutoZ) {
                    ChartScaling.setSizeDistributionScale(mychart,
                            ChartScaling.maxZInView(mychart.getXYPlot()));
                }
                timeAxes.add(mychart.getXYPlot().getDomainAxis());
                chartPanel = themed(mychart);
                jPanel1.add(chartPanel);
            }
        }
        syncTimeAxes(timeAxes);
        jPanel1.doLayout();
    }

    /**
     * Pans and zooms all the size distribution plots together; restoring the
     * auto range of one plot resets all of them to the common time range.
     */
    private static void syncTimeAxes(List<org.jfree.chart.axis.ValueAxis> axes) {
        // A single plot needs no linking.
        if (axes.size() < 2) {
            return;
        }
        // begin with all plots showing the same time range
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (org.jfree.chart.axis.ValueAxis a : axes) {
            lo = Math.min(lo, a.getRange().getLowerBound());
            hi = Math.max(hi, a.getRange().getUpperBound());
        }
        org.jfree.data.Range all = new org.jfree.data.Range(lo, hi);
        // The flag is a one-element array so that the lambdas can change it. It stops the setRange
        // calls below from firing the other listeners and looping.
        boolean[] syncing = {false};
        for (org.jfree.chart.axis.ValueAxis axis : axes) {
            axis.setRange(all);
            axis.addChangeListener(e -> {
                if (syncing[0]) {
                    return;
                }
                syncing[0] = true;
                // Restoring auto range on one axis moves all of them to the common range,
                // including the source axis. A normal pan or zoom copies the source's range to the
                // others only.
                org.jfree.data.Range r = axis.isAutoRange() ? all : axis.getRange();
                for (org.jfree.chart.axis.ValueAxis other : axes) {
                    if (other == axis && !axis.isAutoRange()) {
                        continue;
                    }
                    other.setRange(r);
                }
                syncing[0] = false;
            });
        }
    }

    /**
     * For each file, dlog is the log-width of the first bin. The count is the sum of dN/dlogD
     * times dlog. The geometric mean is 10 raised to the count-weighted mean of log10 diameters,
     * and sigma is 10 raised to the weighted standard deviation. For example, bins at 10 and 100
     * nm with 1 each give a count of 2, a mean of 31.62 nm and a sigma of 3.16. The chart title
     * shows the last file's values.
     */
    void renderAverageSizeDist() {
        // calculate number concentration, geometric mean and geometric width
        double calcnum = 0, geomean = 0, sigma = 0;
        int intnum = 0;
        double numbersum = 0;
        double number_times_diam_sum = 0;

        DecimalFormat df = new DecimalFormat("##.##");
        XYSeriesCollection dataset = new XYSeriesCollection();
        for (int index = 0; index < datalist.size(); index++) {
            if (datalist.get(index).has_realsizedistribution) {
                sigma = 0;
                calcnum = 0;
                numbersum = 0;
                number_times_diam_sum = 0;
                // logarithmic bin width, taken from the first two bins
                double dlog = (float) Math.log10(datalist.get(index).SMPSdiameters[1]) - Math.log10(datalist.get(index).SMPSdiameters[0]);
                for (int i = 0; i < datalist.get(index).SMPSbins; i++) {
                    calcnum += dlog * datalist.get(index).sizedistributionTotalAv[i];
                    numbersum += datalist.get(index).sizedistributionTotalAv[i];
                    number_times_diam_sum += Math.log10(datalist.get(index).SMPSdiameters[i]) * datalist.get(index).sizedistributionTotalAv[i];
                }
                // With all averages zero, numbersum is 0 and the mean and sigma come out NaN.
                geomean = Math.pow(10, number_times_diam_sum / numbersum);
                double log_geomean = number_times_diam_sum / numbersum;
                for (int i = 0; i < datalist.get(index).SMPSbins; i++) {
                    double d = Math.log10(datalist.get(index).SMPSdiameters[i]) - log_geomean;
                    d *= d;
                    d *= datalist.get(index).sizedistributionTotalAv[i];
                    sigma += d;
                }
                sigma /= numbersum;
                sigma = Math.sqrt(sigma);
                sigma = Math.pow(10, sigma);
                intnum = (int) calcnum;

                series = new XYSeries("size distribution " + datalist.get(index).SerialNumber + ": " + (int) calcnum + " pt/cm^3, g.mean " + df.format(geomean) + ",    sigma " + df.format(sigma));
                for (int i = 0; i < datalist.get(index).SMPSbins; i++) {
                    if (datalist.get(index).SMPSdiameters[i] > 0) {
                        series.add(datalist.get(index).SMPSdiameters[i], datalist.get(index).sizedistributionTotalAv[i]);
                    }
                }
                dataset.addSeries(series);
            }
        }
        if (chartPanel != null) {
            JFreeChart chart = chartPanel.getChart();           // get the currently displayed chart
            XYPlot plot = (XYPlot) chart.getPlot();                    // get the plot 
            plot.setDomainAxis(new LogarithmicAxis("dN/dlogD"));
        }
        // The x axis is replaced by a log axis, because the bins are spaced logarithmically.
        chart = ChartFactory.createXYLineChart("Average size distribution, " + intnum + " pt/cm^3, g.mean " + df.format(geomean) + "nm,    sigma " + df.format(sigma), "Diameter", "dN/dlogD", dataset, PlotOrientation.VERTICAL, true, false, false);

        XYPlot plot = (XYPlot) chart.getPlot();
        plot.setDomainAxis(new LogarithmicAxis("Diameter  [nm]"));
        if (chartPanel != null) {
            chartPanel.getScaleX();
            jPanel1.remove(chartPanel);
            jPanel1.removeAll();
        }
        chartPanel = themed(chart);
        jPanel1.add(chartPanel);
        jPanel1.doLayout();
    }

    /**
     * Shows a single-file chooser with the given filter and returns the chosen file, or null on
     * cancel. GPX loading and KMZ saving both use it.
     */
    private File selectdirectory(File initialdir, String title, String extension, String description) {
        JFileChooser fc = new JFileChooser(initialdir);
        solvorixFileFilter filter = new solvorixFileFilter(extension, description);
        fc.setFileFilter(filter);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setApproveButtonText("Open");
        fc.setDialogTitle(title);
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return fc.getSelectedFile();
    }

    /**
     * Shows the same chooser with multiple selection enabled. It returns an empty array on cancel,
     * never null.
     */
    private File[] selectMultiFiles(File initialdir, String title, String extension, String description) {
        JFileChooser fc = new JFileChooser(initialdir);
        solvorixFileFilter filter = new solvorixFileFilter(extension, description);
        fc.setFileFilter(filter);
        fc.setMultiSelectionEnabled(true);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setApproveButtonText("Open");
        fc.setDialogTitle(title);
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return new File[0];
        }
        return fc.getSelectedFiles();
    }

    private JMenuItem helpMenuItem;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JToolBar.Separator jSeparator1;
    private JToolBar.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    private JTextArea jTextArea1;
    private JToolBar jToolBar1;
    private JPanel mainPanel;
    private JButton massButton;
    private JMenuBar menuBar;
    private JButton nextFileButton;
    private JButton numberButton;
    private JMenuItem openMenuItem;
    private JMenu optionsMenu;
    private JButton previousFileButton;
    private JProgressBar progressBar;
    private JButton pumpCurrentButton;
    private JMenuItem saveMenuItem;
    private JToggleButton showAllButton;
    private JToggleButton showErrorButton;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    private JButton surfaceButton;
    private JButton temperatureButton;
    private JCheckBoxMenuItem timeMidnightMenuItem;
    private JButton zoomOutButton;
    private JCheckBoxMenuItem logscaleMenuItem;
    private JDialog aboutBox;
    private JDialog helpBox;
    private JDialog GPShelpBox;
    private JDialog errorBox;

}
