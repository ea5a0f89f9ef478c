/*
 * Runs a desktop control panel that launches and supervises three local child processes, tor.exe,
 * nginx.exe and php-cgi.exe, so that a folder on disk is published as a Tor hidden service. Start
 * runs generateTorrc, startTor, waitForOnion, startServer, startPHPDaemon and updateVersions in
 * that order on a background thread. Stop and Refresh tear the processes down through the matching
 * stop methods. All state lives in static fields shared by the Swing event thread, button threads,
 * stream-reader threads and a scheduled status monitor. Config files under nginx/, php/ and tor/
 * are regenerated from defaults in data/ unless the custom-configs flag is set. Every message goes
 * through log into both the window and console.log.
 */
package app;

import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class Main {
    // ===================== LOG CONSOLE =====================
    static final Path consoleLog = Paths.get("console.log");
    /**
     * Both stay null until createAndShowGUI builds the window. log checks logDoc for null, while
     * logLine uses it directly.
     */
    static JTextPane logArea;
    static StyledDocument logDoc;

    /**
     * Deleting and then recreating gives each launch an empty file, so getTorBootstrap only sees
     * this session's lines. The file must exist before log runs, because log opens it with APPEND
     * alone, which fails on a missing file.
     */
    static void initConsoleLog() {
        try { 
            Files.deleteIfExists(consoleLog); 
            Files.createFile(consoleLog); 
        } 
        catch (IOException e) { e.printStackTrace(); }
    }

    // ===================== CONTROL VARIABLES =====================
    static HttpServer server;
    /**
     * Process handles and running flags work in pairs. The start methods set both, and the stop
     * methods act only when both are set and then clear them. checkServices and printStatus read
     * all three pairs together with port probes.
     */
    static Process torProcess;
    static Process phpDaemon;
    static boolean serverRunning = false;
    static boolean torRunning = false;
    static boolean phpRunning = false;
    /**
     * Holds the webroot as last set by loadConfig, the folder chooser or the two loadRootDirFrom
     * methods. generateNginxConf and generatePhpIni resolve it to an absolute path.
     */
    static String rootDir = "www";
    /**
     * The literal N/A doubles as a sentinel that copyOnionToClipboard checks before copying.
     * waitForOnion replaces it with the trimmed content of the hostname file.
     */
    static String onionAddress = "N/A";
    static JFrame frame;
    static TrayIcon trayIcon;
    static JLabel versionLabel;
    static JButton startBtn, stopBtn, refreshBtn, statusBtn, rootBtn, copyBtn, newAddrBtn;
    static JCheckBox startupCheck;
    static JCheckBox myConfigCheck;
    /**
     * When true, checkPhpIni, chooseRootFolder, copyNginxConfIfNoPid, generateNginxConf,
     * generatePhpIni, generateTorrc and generateNewOnion return early without rewriting their
     * config files, so hand-edited configs stay in place.
     */
    static boolean useCustomConfig = false;

    // ===================== CONFIG =====================
    static final String BASE_DIR = System.getProperty("user.dir");
    /**
     * Relative to the working directory. loadConfig creates the data folder when this file is
     * missing.
     */
    static final Path CONFIG_PATH = Paths.get("data/config.config");
    static Properties config = new Properties();

    /**
     * Anchors a relative path at the user.dir captured at class load. For example, tor/torrc
     * becomes BASE_DIR joined with tor and torrc using the platform separator.
     */
    static String path(String relative) {
        return Paths.get(BASE_DIR, relative).toString();
    }

    // ===================== MAIN =====================
    public static void main(String[] args) {
        // Order matters here: the log file must exist before anything logs, and config must be
        // loaded before autorun and useCustomConfig are read.
        initConsoleLog();
        loadConfig();

        String autorunStr = config.getProperty("autorun", "false");
        // Only the exact lowercase string true enables autorun. Any other value, including TRUE,
        // counts as off.
        boolean autorun = "true".equals(autorunStr);
        boolean shortcutExists = isStartupShortcutPresent();

        // These two checks make the Startup-folder shortcut match the saved flag in both
        // directions before the window appears. Their log calls happen while logDoc is still null,
        // so log returns before writing those messages to either the window or console.log.
        if (autorun && !shortcutExists) {
            log("SYS", "Autorun enabled but shortcut missing → fixing...");
            createStartupShortcut();
        }

        if (!autorun && shortcutExists) {
            log("SYS", "Shortcut exists but autorun disabled → removing...");
            removeStartupShortcut();
        }

        // Runs before the GUI exists, so its log lines likewise reach neither the window nor
        // console.log. Its stderr print is the only visible output when php.ini creation fails.
        checkPhpIni();

        // Everything that touches Swing components runs on the event dispatch thread.
        // copyNginxConfIfNoPid runs after createAndShowGUI so that its log lines are displayed.
        SwingUtilities.invokeLater(() -> {
            createAndShowGUI();
            
            try {
                copyNginxConfIfNoPid();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (autorun) {
                log("SYS", "Autorun enabled, starting server...");
                // doClick is issued from a fresh thread, and the Start listener itself spawns
                // another thread for the blocking startup. The one-second sleep gives the window
                // time to appear before it is hidden.
                new Thread(() -> startBtn.doClick()).start();
                new Thread(() -> {
                    try { Thread.sleep(1000); } catch (Exception ignored) {}
                    minimizeToTray();
                }).start();
            }
        });
    }

    // ===================== STATUS MONITOR =====================
    static ScheduledExecutorService scheduler;
    static Process nginxProcess; // храним NGINX

    /**
     * Waits 10 minutes after start, then runs checkServices every 5 minutes on one worker thread.
     * Catching every exception inside the task matters because scheduleAtFixedRate suppresses all
     * later runs once a run throws. Each call replaces the scheduler field with a new executor.
     */
    static void startStatusMonitor() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            try { checkServices(); } 
            catch (Exception e) { log("CRITICAL", "Status monitor error: " + e); }
        }, 10, 5, TimeUnit.MINUTES);
    }

    /**
     * Only reports and never restarts anything. For each service it logs CRITICAL when the handle
     * is null, the flag is false or nothing accepts a TCP connection on its local port. Tor is
     * probed on 9050, Tor's default SOCKS port, since the generated torrc sets no SocksPort.
     */
    static void checkServices() {
        // ===== NGINX =====
        boolean nginxPort = isPortOpen("127.0.0.1", 8080);
        if (nginxProcess == null || !serverRunning || !nginxPort) {
            log("CRITICAL", "NGINX not running or port 8080 closed!");
        }

        // ===== PHP =====
        boolean phpPort = isPortOpen("127.0.0.1", 9000);
        if (phpDaemon == null || !phpRunning || !phpPort) {
            log("CRITICAL", "PHP daemon not running or port 9000 closed!");
        }

        // ===== TOR =====
        boolean torPort = isPortOpen("127.0.0.1", 9050);
        if (torProcess == null || !torRunning || !torPort) {
            log("CRITICAL", "Tor not running or port 9050 closed!");
        }
    }

    // ===================== PHP INI CHECK =====================
    private static void checkPhpIni() {
        // With custom configs on, php.ini is not created here even when it is missing.
        if (useCustomConfig) {
            log("PHP", "Fail to change config!");
            log("ALERT", "Custom configs enabled!");
            return;
        }
        
        // Unlike the path(...) lookups elsewhere, these two paths are relative to the working
        // directory.
        Path phpIni = Paths.get("php/php.ini");
        Path phpIniDef = Paths.get("data/php.ini.def");
        // An existing php.ini is left untouched. Only a missing one is seeded from
        // data/php.ini.def and then given the current open_basedir through generatePhpIni.
        if (!Files.exists(phpIni)) {
            try {
                Files.createDirectories(phpIni.getParent());
                Files.copy(phpIniDef, phpIni, StandardCopyOption.REPLACE_EXISTING);
                log("PHP", "php.ini created.");
                generatePhpIni();
            } catch(IOException e) {
                System.err.println("Fail to create php.ini: " + e.getMessage());
            }
        }
    }

    // ===================== nginx.conf =====================
    static void loadRootDirFromNginxConf() {
        try {
            File nginxConfFile = new File(path("nginx/conf/nginx.conf"));
            List<String> lines = Files.readAllLines(nginxConfFile.toPath());
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("root ")) {
                    rootDir = line.replaceFirst("root", "").replace(";", "").trim();
                    break;
                }
            }
        } 
        catch (Exception e) {
            log("CRITICAL", "Cannot read nginx.conf: " + e);
            rootDir = "www";
        }
    }
    /**
     * Overwrites the shared rootDir from the first open_basedir line of php.ini, removing the key,
     * every equals sign and every double quote. So open_basedir = "/srv/site" yields /srv/site. A
     * missing file, no matching line or a read error all set www instead.
     */
    static void loadRootDirFromPhpIni() {
        try {
            File phpIniFile = new File(path("php/php.ini"));
            if (!phpIniFile.exists()) {
                log("CRITICAL", "php.ini not found, cannot load root dir");
                rootDir = "www";
                return;
            }

            List<String> lines = Files.readAllLines(phpIniFile.toPath());

            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("open_basedir")) {
                    rootDir = line
                    .replaceFirst("open_basedir", "")
                    .replace("=", "")
                    .replace("\"", "")
                    .trim();
                    return;
                }
            }

            rootDir = "www";
        } catch (Exception e) {
            log("CRITICAL", "Cannot read php.ini: " + e);
            rootDir = "www";
        }
    }
    // ===================== CONFIG (CONFIG.CONFIG) =====================
    static void loadConfig() {
        // Loads data/config.config into the shared Properties, or writes defaults when the file is
        // absent. rootDir comes from the webroot key with www as fallback. useCustomConfig comes
        // from myconfig, where Boolean.parseBoolean accepts true in any letter case, unlike main's
        // exact check for autorun.
        try {
            File file = CONFIG_PATH.toFile();

            if (!file.exists()) {
                // mkdirs has to run before saveDefaultConfig, because its FileOutputStream cannot
                // create the missing data folder.
                file.getParentFile().mkdirs();
                saveDefaultConfig();
            } else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    config.load(fis);
                }
            }
            rootDir = config.getProperty("webroot", "www");
            useCustomConfig = Boolean.parseBoolean(config.getProperty("myconfig", "false"));
        } catch (Exception e) {
            log("CRITICAL", "Cannot load config: " + e);
        }
    }

    /**
     * Sets only myconfig and autorun to false and keeps any other keys already in config, then
     * stores everything with the default header comment.
     */
    static void saveDefaultConfig() {
        try {
            config.setProperty("myconfig", "false");
            config.setProperty("autorun", "false");
            try (FileOutputStream fos = new FileOutputStream(CONFIG_PATH.toFile())) {
                config.store(fos, "Default QuickTorWebServer config");
            }
        } catch (Exception e) {
            log("CRITICAL", "Cannot save default config: " + e);
        }
    }

    /**
     * Persists both checkbox-driven flags. It reads startupCheck, so before the GUI exists it
     * throws a NullPointerException, which the catch logs as CRITICAL.
     */
    static void saveConfig() {
        try {
            config.setProperty("myconfig", String.valueOf(useCustomConfig));
            config.setProperty("autorun", String.valueOf(startupCheck.isSelected()));
            try (FileOutputStream fos = new FileOutputStream(CONFIG_PATH.toFile())) {
                config.store(fos, "QuickTorWebServer config");
            }
        } catch (Exception e) {
            log("CRITICAL", "Config save error: " + e);
        }
    }

    // ===================== STARTUP SHORTCUT =====================
    static Path getStartupFolder() {
        // Builds the per-user Windows Startup folder from the APPDATA environment variable.
        // Shortcuts placed there run at user logon.
        return Paths.get(System.getenv("APPDATA"), "Microsoft", "Windows", "Start Menu", "Programs", "Startup");
    }

    static Path getShortcutPath() {
        return getStartupFolder().resolve("QuickTorWebServer.lnk");
    }

    static String getJarPath() {
        try {
            // Converts the class's code-source URL to a file path: the jar when packaged,
            // otherwise the classes directory. Any failure yields null, which
            // createStartupShortcut checks.
            return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        } catch (Exception e) { return null; }
    }

    // Escapes a value for use inside a single-quoted PowerShell string
    static String psQuote(String value) {
        // Doubling each single quote is how a single-quoted PowerShell literal embeds one, for
        // example it's becomes it''s. A null value passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

    static void createStartupShortcut() {
        // Creates the .lnk through the WScript.Shell COM object in a PowerShell child process. The
        // shortcut targets the jar and uses the jar's folder as working directory, so relative
        // paths such as data/ resolve there. waitFor blocks the caller until PowerShell exits.
        try {
            String target = getJarPath();
            if (target == null) { log("CRITICAL", "Cannot detect app path"); return; }
            String shortcut = getShortcutPath().toString();
            String psCommand = "$WshShell = New-Object -comObject WScript.Shell; " +
                    "$Shortcut = $WshShell.CreateShortcut('" + psQuote(shortcut) + "'); " +
                    "$Shortcut.TargetPath = '" + psQuote(target) + "'; " +
                    "$Shortcut.WorkingDirectory = '" + psQuote(new File(target).getParent()) + "'; " +
                    "$Shortcut.Save();";
            new ProcessBuilder("powershell", "-Command", psCommand).start().waitFor();
            log("SYS", "Startup shortcut created");
        } catch (Exception e) { log("CRITICAL", "Shortcut create error: " + e); }
    }

    static void removeStartupShortcut() {
        // deleteIfExists makes removal a no-op when the shortcut is already gone.
        try { Files.deleteIfExists(getShortcutPath()); log("SYS", "Startup shortcut removed"); } 
        catch (Exception e) { log("CRITICAL", "Shortcut remove error: " + e); }
    }

    static boolean isStartupShortcutPresent() { return Files.exists(getShortcutPath()); }

    // ===================== GUI =====================
    static void createAndShowGUI() {
        frame = new JFrame("QuickTorWebServer v1.4 [example-dev]");
        frame.setSize(950,500);
        // Closing the window only hides it through minimizeToTray, so the child processes keep
        // running. The tray Exit item is what ends the program.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                minimizeToTray();
            }
        });
        // The same image is used for the window icon and for the tray icon that addTray adds at
        // the end.
        Image icon = Toolkit.getDefaultToolkit().createImage(path("data/icon.png"));
        frame.setIconImage(icon);

        logArea = new JTextPane();
        logArea.setEditable(false);
        logArea.setBackground(new Color(0xE0E0E0));
        logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Once logDoc is assigned here, log starts writing to both the pane and console.log.
        logDoc = logArea.getStyledDocument();
        JScrollPane scroll = new JScrollPane(logArea);

        startBtn = new JButton("Start");
        stopBtn = new JButton("Stop");
        refreshBtn = new JButton("Refresh");
        statusBtn = new JButton("Status");
        rootBtn = new JButton("Select Webroot");
        copyBtn = new JButton("Copy .onion");
        newAddrBtn = new JButton("New Address");
        startupCheck = new JCheckBox("Startup run");
        myConfigCheck = new JCheckBox("Custom configs");
        JButton exportBtn = new JButton("Export keys");

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(startBtn);
        panel.add(stopBtn);
        panel.add(refreshBtn);
        panel.add(statusBtn);
        panel.add(rootBtn);
        panel.add(copyBtn);
        panel.add(exportBtn);
        panel.add(newAddrBtn);
        panel.add(startupCheck);
        panel.add(myConfigCheck);

        versionLabel = new JLabel("TOR N/A | PHP N/A | NGINX N/A");
        versionLabel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        frame.add(scroll, BorderLayout.CENTER);
        frame.add(panel, BorderLayout.SOUTH);
        frame.add(versionLabel, BorderLayout.NORTH);

        // Start disables itself first so repeated clicks cannot launch a second set of processes.
        // startTorServer blocks until the hostname file appears, so it runs off the event thread.
        // A failure re-enables Start and logs the exception. After a successful launch, the
        // monitor starts 5 seconds later.
        startBtn.addActionListener(e -> {
            startBtn.setEnabled(false);
            new Thread(() -> {
                try {
                    startTorServer();
                    stopBtn.setEnabled(true);
                    // запускаем монитор в фоне
                    Thread.sleep(5000);
                    startStatusMonitor();
                } catch (Exception ex) {
                    startBtn.setEnabled(true);
                    log("CRITICAL", "ERROR: " + ex);
                }
            }).start();
        });
        // Runs on the event thread and blocks while each process is destroyed, awaited and
        // taskkilled: nginx first, then Tor, then PHP.
        stopBtn.addActionListener(e -> {
            stopServer();      
            stopTor();         
            stopPHPDaemon();   
            stopBtn.setEnabled(false);
            startBtn.setEnabled(true);
        });
        refreshBtn.addActionListener(e -> {
            // A disabled Start button serves as the sign that a launch has happened. Start stays
            // disabled until Stop or a failed launch re-enables it.
            if (!startBtn.isEnabled()) {
                new Thread(() -> {
                    try { refreshTor(); } catch (Exception ex) { log("CRITICAL","ERROR: "+ex); }
                }).start();
            } else { log("ALERT", "Start server first!"); }
        });
        statusBtn.addActionListener(e -> printStatus());
        rootBtn.addActionListener(e -> chooseRootFolder(frame));
        copyBtn.addActionListener(e -> copyOnionToClipboard());
        newAddrBtn.addActionListener(e -> {
            if (!startBtn.isEnabled()) {
                new Thread(() -> { try { generateNewOnion(); } 
                catch (Exception ex) { log("CRITICAL","ERROR: "+ex); } }).start();
            } else { log("ALERT","Start server first!"); }
        });
        exportBtn.addActionListener(e -> {
            // Gated on torRunning rather than on the Start button. The zip and the folder window
            // are produced on a background thread.
            if (!torRunning) {
                log("ALERT", "Tor must be running first!");
                return;
            }

            new Thread(() -> {
                try {
                    exportHiddenService();
                } catch (Exception ex) {
                    log("CRITICAL", "Export error: " + ex);
                }
            }).start();
        });
        // Writes config directly instead of going through saveConfig, then creates or deletes the
        // Startup shortcut to match. This keeps flag and shortcut in agreement, the same rule main
        // enforces at launch.
        startupCheck.addActionListener(e -> {
            boolean autorun = startupCheck.isSelected();

            config.setProperty("autorun", autorun ? "true" : "false");

            try (FileOutputStream fos = new FileOutputStream(CONFIG_PATH.toFile())) {
                config.store(fos, "QuickTorWebServer config");
            } catch (Exception ex) {
                log("CRITICAL","Cannot write config: " + ex.getMessage());
            }


            if (autorun) {
                createStartupShortcut();
            } else {
                removeStartupShortcut();
            }

            log("SYS", "Autorun on startup set to: " + autorun);
        });
        // Only the flag and the button state change here; no file is regenerated. Turning the
        // option off therefore matters only from the next generate call on.
        myConfigCheck.addActionListener(e -> {
            useCustomConfig = myConfigCheck.isSelected();

            config.setProperty("myconfig", String.valueOf(useCustomConfig));

            try (FileOutputStream fos = new FileOutputStream(CONFIG_PATH.toFile())) {
                config.store(fos, "QuickTorWebServer config");
            } catch (Exception ex) {
                log("CRITICAL","Cannot write config: " + ex.getMessage());
            }

            if (useCustomConfig) {
                // Disabling the chooser mirrors the useCustomConfig guard inside chooseRootFolder.
                rootBtn.setEnabled(false);
                rootBtn.setText("Select Webroot");
                log("SYS", "Custom config enabled");
            } else {
                rootBtn.setEnabled(true);
                rootBtn.setText("Select Webroot");
                log("SYS", "Custom config disabled");
            }
        });



        // setSelected does not fire ActionListeners, so restoring the saved state here neither
        // rewrites config nor touches the shortcut.
        startupCheck.setSelected(config.getProperty("autorun","false").equals("true"));
        myConfigCheck.setSelected(config.getProperty("myconfig","false").equals("true"));


        // addTray returns quietly when the platform has no system tray.
        addTray(icon);
        frame.setVisible(true);
    }

    /**
     * Does the same as main's autorun block, but hides the window through invokeLater so the frame
     * is only touched on the event thread.
     */
    static void autoStartAndMinimize() {
        log("SYS", "Autorun enabled, starting server...");
        new Thread(() -> {
            startBtn.doClick();
        }).start();
        new Thread(() -> {
            try { Thread.sleep(1000); } catch (Exception e) {}
            SwingUtilities.invokeLater(Main::minimizeToTray);
        }).start();
    }

    /**
     * Builds one line shaped like [yyyy-MM-dd HH:mm:ss] [TAG] text. It queues the coloured insert
     * on the event thread but appends the same line to console.log on the calling thread. With
     * several threads logging, the file order can therefore differ from the pane order.
     */
    static void log(String type, String message) {
        String timestamp = java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String fullLine = "[" + timestamp + "] [" + type + "] " + message + "\n";
        // Returning here also skips the file append, so nothing logged before createAndShowGUI
        // reaches console.log.
        if (logDoc == null) return;
        SwingUtilities.invokeLater(() -> {
            try {
                Color color;
                // Matches the tag without regard to case. Tags with no case, such as NGINX, fall
                // back to black.
                switch(type.toUpperCase()) {
                    case "TOR": color = new Color(128, 0, 128);  break;
                    case "WEB": color = new Color(15, 150, 0);   break;
                    case "PHP": color = Color.BLUE;              break;
                    case "SYS": color = Color.BLACK;             break;
                    case "CRITICAL": color = Color.red;          break;
                    case "ALERT": color = new Color(255, 140, 0); break;
                    default: color = Color.BLACK;
                }

                // Each call registers a style under the tag's name, and the colour applies to this
                // one insert.
                Style style = logDoc.addStyle(type, null);
                StyleConstants.setForeground(style, color);
                logDoc.insertString(logDoc.getLength(), fullLine, style);

                // Moving the caret to the end keeps the scroll pane pinned to the newest line.
                logArea.setCaretPosition(logDoc.getLength());
            } catch(Exception e) { e.printStackTrace(); }
        });
       // APPEND without CREATE relies on initConsoleLog having created the file. If the file is
       // missing, the failure shows only as a printed stack trace.
       try (BufferedWriter writer = Files.newBufferedWriter(consoleLog, StandardOpenOption.APPEND)) {
            writer.write(fullLine);
        } catch (IOException ioe) { ioe.printStackTrace(); }
    }

    // ===================== WEBROOT =====================
    static void chooseRootFolder(JFrame parent) {
        // Custom configs block the chooser so the hand-made files are not rewritten.
        if (useCustomConfig) {
            log("ALERT", "Custom configs enabled!");
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int res = chooser.showOpenDialog(parent);
        if(res == JFileChooser.APPROVE_OPTION){
            File selected = chooser.getSelectedFile();
            // rootDir is updated in memory and both files are regenerated. The webroot key in
            // config.config is not written here, and processes that are already running are not
            // restarted.
            if (selected != null && selected.isDirectory()) {
                rootDir = selected.getAbsolutePath().trim().replace("\"","");
                try { generatePhpIni(); } catch (IOException e) { log("CRITICAL","Cannot generate php.ini: " + e.getMessage()); }
                try { generateNginxConf(); } catch (Exception e) { log("CRITICAL","Cannot update nginx.conf: " + e.getMessage()); }
            } else { log("ALERT", "Selected path is invalid."); }
        } else { log("WEB", "Webroot selection cancelled."); }
    }

    // ===================== NGINX =====================
    static void copyNginxConfIfNoPid() throws IOException {
        // Custom configs skip the whole check.
        if (useCustomConfig) {
            log("WEB", "Fail to change config!");
            log("ALERT", "Custom configs enabled!");
            return;
        }
        File nginxConfFile = new File(path("nginx/conf/nginx.conf"));
        File defaultConfFile = new File(path("data/nginx.conf.def"));

        // When nginx.conf is missing, it is seeded from data/nginx.conf.def and its root is then
        // pointed at rootDir.
        if (!nginxConfFile.exists()) {
            Files.createDirectories(nginxConfFile.getParentFile().toPath());
            Files.copy(defaultConfFile.toPath(), nginxConfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log("WEB", "nginx.conf copied from default because it did not exist.");
            generateNginxConf();
            return;
        }

        // An existing file is reset to the default only when some line mentions nginx.pid
        // anywhere, commented or not; otherwise it is left as it is. generateNginxConf calls back
        // into this method, so the two recurse until the file on disk has no line containing
        // nginx.pid.
        List<String> lines = Files.readAllLines(nginxConfFile.toPath());
        boolean hasPid = false;
        for(String line : lines) {
            if(line.contains("nginx.pid")){
                hasPid = true;
                break;
            }
        }

        if(hasPid){
            Files.copy(defaultConfFile.toPath(), nginxConfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log("WEB", "nginx.conf copied from default because found 'nginx.pid' line.");
            generateNginxConf();
        }
    }

    static void generateNginxConf() throws IOException {
        // Rewrites only the first line whose trimmed text starts with root and a space, using
        // eight spaces of indentation and the quoted absolute path. If no such line exists, the
        // file is written back unchanged. Example: rootDir www with working directory C:\app gives
        // root "C:/app/www";.
        File nginxConfFile = new File(path("nginx/conf/nginx.conf"));
        File defaultConfFile = new File(path("data/nginx.conf.def"));

        if (useCustomConfig) {
            log("WEB", "Fail to change webroot dir!");
            log("ALERT", "Custom configs enabled!");
            return;
        }

        // Runs first so that the file exists, and has been reset from the default when needed,
        // before its lines are edited.
        copyNginxConfIfNoPid();

        // Backslashes become forward slashes and quotes are dropped, so the value can sit inside
        // the double quotes written below.
        String absoluteRoot = new File(rootDir).getAbsolutePath().replace("\\", "/");
        absoluteRoot = absoluteRoot.replace("\"", "");

        List<String> lines = Files.readAllLines(nginxConfFile.toPath());
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().startsWith("root ")) {
                lines.set(i, "        root \"" + absoluteRoot + "\";");
                break;
            }
        }

        Files.write(nginxConfFile.toPath(), lines);
        log("WEB", "Directory updated to: " + absoluteRoot);
    }

    // ===================== PHP =====================
    static void generatePhpIni() throws IOException {
        // Edits open_basedir the same way generateNginxConf edits root: only the first matching
        // line is changed, for example to open_basedir = "C:/app/www". Unlike there, a missing key
        // is appended at the end of the file.
        File phpIniFile = new File(path("php/php.ini"));
        File defaultIniFile = new File(path("data/php.ini.def"));

        if (useCustomConfig) {
            log("PHP", "Fail to change config!");
            log("ALERT", "Custom configs enabled!");
            return;
        }

        // This copy does not create the php folder first, unlike checkPhpIni, so php/ must already
        // exist.
        if (!phpIniFile.exists()) {
            Files.copy(defaultIniFile.toPath(), phpIniFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        String absoluteRoot = new File(rootDir).getAbsolutePath().replace("\\", "/");
        absoluteRoot = absoluteRoot.replace("\"", "");

        List<String> lines = Files.readAllLines(phpIniFile.toPath());
        boolean replaced = false;

        for (int i = 0; i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            if (trimmed.startsWith("open_basedir")) {
                lines.set(i, "open_basedir = \"" + absoluteRoot + "\"");
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            lines.add("open_basedir = \"" + absoluteRoot + "\"");
        }

        Files.write(phpIniFile.toPath(), lines);

        log("PHP", "Directory updated to: " + absoluteRoot);
    }

    /**
     * Returns the first trimmed line starting with root and a space, with every occurrence of the
     * text root and every semicolon removed, then trimmed again. Returns null when no line
     * matches.
     */
    static String extractRootFromConfig(String conf) {
        try {
            for (String line : conf.split("\n")) {
                line = line.trim();
                if (line.startsWith("root ")) {
                    line = line.replace("root", "").replace(";", "").trim();
                    return line;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // ===================== TOR =====================
    static void startTorServer() throws Exception {
        // Tor must be running and its hostname file present before nginx and PHP start.
        // waitForOnion blocks this thread until then.
        generateTorrc();
        startTor();
        onionAddress = waitForOnion();
        log("TOR", "=== READY ===\nONION: " + onionAddress + "\nROOT: " + rootDir);

        startServer();
        startPHPDaemon();
        updateVersions();
    }

    /**
     * Gives the same result as path(...) with toAbsolutePath applied, which changes nothing when
     * user.dir is already absolute.
     */
    static String absolutePath(String relative) {
        return Paths.get(BASE_DIR, relative).toAbsolutePath().toString();
    }

    static void generateTorrc() throws IOException {
        String dataDirPath = "tor/data";

        // Creates tor/data and tor/hidden_service even in custom mode, then reports whether keys
        // already exist. Tor reuses the hostname and keys it finds in HiddenServiceDir.
        File dataDir = new File(path(dataDirPath));      
        File hiddenServiceDir = new File(path("tor/hidden_service"));
        File hostnameFile = new File(hiddenServiceDir, "hostname");

        if (!dataDir.exists()) dataDir.mkdirs();
        if (!hiddenServiceDir.exists()) hiddenServiceDir.mkdirs();

        if (hostnameFile.exists()) {
            log("TOR", "Existing .onion keys found - using them.");
        } else {
            log("TOR", "No hostname found - Tor will generate new keys on start.");
        }

        // Returning here leaves whatever tor/torrc already exists for startTor to read.
        if (useCustomConfig) {
            log("TOR", "Fail to generate new .onion");
            log("ALERT", "Custom configs enabled!");
            return;
        }

        String torrcConfig =
            "DataDirectory " + absolutePath(dataDirPath) + "\n" +
            "HiddenServiceDir " + absolutePath("tor/hidden_service") + "\n" +
            "HiddenServicePort 80 127.0.0.1:8080\n" +
            "GeoIPFile " + absolutePath("tor/data/geoip") + "\n" +
            "GeoIPv6File " + absolutePath("tor/data/geoip6") + "\n";

        // getBytes uses the platform default charset, and the file is fully overwritten on each
        // call.
        Files.write(Paths.get(path("tor/torrc")), torrcConfig.getBytes());
    }


    static void startTor() throws IOException {
        // tor.exe reads the torrc just written. Merging stderr into stdout lets a single reader
        // thread drain both, so the child never blocks on a full pipe.
        ProcessBuilder pb = new ProcessBuilder(path("tor/tor.exe"), "-f", path("tor/torrc"));
        pb.redirectErrorStream(true);
        torProcess = pb.start();
        // The flag is set as soon as the process launches, before Tor has bootstrapped.
        // printStatus reads console.log for the actual progress.
        torRunning = true;
        new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(torProcess.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Убираем таймстемп в начале строки
                    String cleaned = line.replaceAll("^[A-Z][a-z]{2} \\d{1,2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} ", "");
                    log("TOR", cleaned);
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Polls once a second, with no upper bound, for the hostname file Tor writes into
     * HiddenServiceDir. It then returns the file's trimmed content, which is the .onion name.
     */
    static String waitForOnion() throws Exception {
        Path path = Paths.get(path("tor/hidden_service/hostname"));
        log("TOR", "Waiting for .onion address...");
        while (!Files.exists(path)) Thread.sleep(1000);
        return Files.readString(path).trim();
    }

    static void stopTor() {
        try {
            // destroy asks the process to end and waitFor waits for it. The following taskkill /F
            // /IM tor.exe then forcibly ends every process with that image name, not only the one
            // started here.
            if (torProcess != null && torRunning) {
                torProcess.destroy();
                torProcess.waitFor();
                torProcess = null;
                torRunning = false;
                new ProcessBuilder("taskkill", "/F", "/IM", "tor.exe")
                    .start().waitFor();
                log("TOR", "TOR stopped");
            }
        } catch (Exception e) {
            log("CRITICAL", "Error stopping Tor: " + e);
        }
    }

    // ===================== NGINX =====================
    static void prepareNginxFolders() throws IOException {
        // Creates, under BASE_DIR, the log and temp folders that nginx writes into. mkdirs does
        // nothing for folders that already exist.
        new File(path("nginx/logs")).mkdirs();
        new File(path("nginx/temp/client_body_temp")).mkdirs();
        new File(path("nginx/temp/proxy_temp")).mkdirs();

        File fcgi = new File(path("nginx/conf/fastcgi_params"));
        if(!fcgi.exists()){
            File fcgiDef = new File(path("data/fastcgi_params.def"));
            if(!fcgiDef.exists()) throw new IOException("No file: " + fcgiDef.getAbsolutePath());
            Files.createDirectories(fcgi.getParentFile().toPath());
            Files.copy(fcgiDef.toPath(), fcgi.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log("WEB", "fastcgi_params created");
        }

        File mime = new File(path("nginx/conf/mime.types"));
        if(!mime.exists()){
            File mimeDef = new File(path("data/mime.types.def"));
            if(!mimeDef.exists()) throw new IOException("No file: " + mimeDef.getAbsolutePath());
            Files.createDirectories(mime.getParentFile().toPath());
            Files.copy(mimeDef.toPath(), mime.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log("WEB", "mime.types created");
        }
    }

    static void startServer() throws Exception {
        // The flag guard makes a second call a no-op while nginx is tracked as running.
        if (serverRunning) { log("WEB", "WebServer already running"); return; }
        
        copyNginxConfIfNoPid();
        prepareNginxFolders();

        // The -c argument gives nginx an absolute config path, while its working directory is the
        // relative nginx folder.
        ProcessBuilder pb = new ProcessBuilder(
            path("nginx/nginx.exe"), "-c", new File(path("nginx/conf/nginx.conf")).getAbsolutePath()
        );
        pb.directory(new File("nginx"));
        pb.redirectErrorStream(true);
        nginxProcess = pb.start();
        // Drains nginx output into the log under the NGINX tag, so the process cannot stall on a
        // full pipe.
        new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(nginxProcess.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    log("NGINX", line);
                }
            } catch (Exception ignored) {}
        }).start();

        // Set right after launch without waiting for port 8080. checkServices and printStatus
        // probe that port separately.
        serverRunning = true;
        log("WEB", "NGINX server started: http://127.0.0.1:8080");
    }

    static void stopServer() {
        try {
            // If destroy, waitFor or taskkill throws, the handle and flag keep whatever values
            // they had at that point, and the error is logged as CRITICAL.
            if (nginxProcess != null && serverRunning) {
                nginxProcess.destroy();
                nginxProcess.waitFor();
                new ProcessBuilder("taskkill", "/F", "/IM", "nginx.exe")
                    .start().waitFor();
                nginxProcess = null;
                serverRunning = false;
                log("WEB", "NGINX server stopped");
            }
        } catch (Exception e) {
            log("CRITICAL", "Error stopping NGINX: " + e);
        }
    }



    // ===================== PHP =====================
    static void startPHPDaemon() throws IOException {
        ProcessBuilder pb = new ProcessBuilder(
            path("php/php-cgi.exe"),
            "-b", "127.0.0.1:9000",
            "-c", path("php/php.ini")
        );
        pb.directory(new File("php"));
        pb.redirectErrorStream(true);
        phpDaemon = pb.start();
        phpRunning = true;

        log("PHP", "PHP daemon started: http://127.0.0.1:9000");

        // Unlike the Tor and nginx readers, a read failure here is logged.
        new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(phpDaemon.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    log("PHP", line);
                }
            } catch (Exception e) {
                log("PHP", "Error reading PHP output: " + e);
            }
        }).start();
    }

    static void stopPHPDaemon() {
        try {
            // Same stop sequence as stopTor, with taskkill ending every php-cgi.exe on the
            // machine.
            if (phpDaemon != null && phpRunning) {
                phpDaemon.destroy();
                phpDaemon.waitFor();
                phpDaemon = null;
                phpRunning = false;
                new ProcessBuilder("taskkill", "/F", "/IM", "php-cgi.exe")
                    .start().waitFor();
                log("PHP", "PHP daemon stopped");
            }
        } catch (Exception e) {
            log("CRITICAL", "Error stopping PHP daemon: " + e);
        }
    }

    // ===================== STATUS =====================
    static void logLine(String type, String message) throws BadLocationException {
        // Unlike log, this inserts into logDoc synchronously on the calling thread and does not
        // check for null. It must therefore run on the event thread after the GUI exists, which
        // holds when the Status button calls printStatus. STATUS lines are bold, and tags without
        // a case, such as ERR, are black.
        Color color;
        switch(type.toUpperCase()) {
            case "TOR": color = new Color(128, 0, 128); break;
            case "WEB": color = new Color(0,100,0); break;
            case "PHP": color = Color.BLUE; break;
            case "ONION": 
            case "WEBROOT":
            case "PHPROOT":
            case "STATUS": color = Color.BLACK; break;
            default: color = Color.BLACK;
        }

        Style style = logDoc.addStyle(type, null);
        StyleConstants.setForeground(style, color);

        if (type.equals("STATUS")) {
            StyleConstants.setBold(style, true);
        }

        // Добавляем таймстемп
        String timestamp = java.time.LocalDateTime.now()
            .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String fullLine = "[" + timestamp + "] [" + type + "] " + message + "\n";

        logDoc.insertString(logDoc.getLength(), fullLine, style);

        // Запись в файл
        try (BufferedWriter writer = Files.newBufferedWriter(consoleLog, StandardOpenOption.APPEND)) {
            writer.write(fullLine);
        } catch (IOException e) { e.printStackTrace(); }
    }


    /**
     * Scans console.log backwards for the newest line mentioning Bootstrapped and parses the
     * number before the next percent sign. It returns 0 when there is no file, no such line or no
     * parsable number.
     */
    static int getTorBootstrap() {
        if (!Files.exists(consoleLog)) return 0;
        try {
            List<String> lines = Files.readAllLines(consoleLog);
            // Идем с конца, чтобы взять последнюю строку с Bootstrapped
            for (int i = lines.size() - 1; i >= 0; i--) {
                String line = lines.get(i);
                if (line.contains("Bootstrapped")) {
                    // Adding 12, the length of Bootstrapped, lands on the following space, which
                    // trim removes. For "Bootstrapped 45% (...)", start points at that space and
                    // end at the percent sign, giving 45. Without a trailing space indexOf returns
                    // -1, so start is 11 and the start > 11 test rejects the line.
                    int start = line.indexOf("Bootstrapped ") + 12;
                    int end = line.indexOf("%", start);
                    if (start > 11 && end > start) {
                        try {
                            return Integer.parseInt(line.substring(start, end).trim());
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        } catch (IOException e) { e.printStackTrace(); }
        return 0;
    }


    /**
     * Writes a status block through logLine: a blank STATUS header, then nginx, PHP and Tor lines,
     * both webroots and the onion URL. nginx and PHP show OK only when handle, flag and port probe
     * all agree. Tor shows Connecting with the bootstrap percentage until console.log reports 100.
     */
    static void printStatus() {
        try {
            logLine("STATUS", ""); // пустая строка

            // NGINX
            boolean nginxPort = isPortOpen("127.0.0.1", 8080);
            String nginxStatus = (nginxProcess != null && serverRunning && nginxPort) ? "OK" : "OFF";
            logLine("WEB", nginxStatus + " | port 8080: " + nginxPort);

            // PHP
            boolean phpPort = isPortOpen("127.0.0.1", 9000);
            String phpStatus = (phpDaemon != null && phpRunning && phpPort) ? "OK" : "OFF";
            logLine("PHP", phpStatus + " | port 9000: " + phpPort);

            // TOR
            boolean torPort = isPortOpen("127.0.0.1", 9050);
            int torBootstrap = getTorBootstrap();
            String torStatus;
            if (torProcess != null && torRunning) {
                if (torBootstrap < 100) {
                    torStatus = "Connecting... " + torBootstrap + "%";
                } else {
                    torStatus = "OK";
                }
            } else {
                torStatus = "OFF";
            }
            logLine("TOR", torStatus + " | port 9050: " + torPort);

            // ROOT DIRS
            loadRootDirFromNginxConf();
            String cleanRoot = rootDir.replace("\"", "");
            logLine("WEBROOT", " " + cleanRoot);
            
            loadRootDirFromPhpIni();
            logLine("PHPROOT", " " + rootDir);

            // ONION
            logLine("ONION", "http://" + onionAddress);

        } catch (Exception e) {
            // ERR has no colour case, so it falls back to black.
            try {
                logLine("ERR", "Status error: " + e);
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
        }
    }

    static boolean isPortOpen(String host,int port) {
        // A successful TCP connect means something is listening, and any failure, including a
        // refusal, returns false. No timeout is set, so the platform's default connect timeout
        // applies.
        try (Socket s = new Socket(host,port)) { return true; }
        catch(Exception e){ return false; }
    }

    // ===================== EXTRA =====================
    static void copyOnionToClipboard() {
        // Checks the N/A sentinel, which is still in place when no hostname has been read yet.
        if(onionAddress.equals("N/A")) { log("ALERT", "No .onion to copy."); return;}
        StringSelection sel = new StringSelection(onionAddress);
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is passed as its own clipboard owner.
        clip.setContents(sel, sel);
        log("SYS", ".ONION copied: " + onionAddress);
    }

    static void generateNewOnion() throws Exception {
        // Replaces the current identity. Tor is stopped, tor/hidden_service and its keys are
        // deleted, and a torrc pointing at a separate tor/data_new DataDirectory is written. Tor
        // then restarts and creates new keys. nginx and PHP are not restarted. Export keys
        // beforehand is the way to keep the old address.
        log("TOR", "Generating new .onion...");
        if (useCustomConfig) {
            log("TOR", "Fail to generate new .onion");
            log("ALERT", "Custom configs enabled!");
            return;
        }
        stopTor();

        File hiddenService = new File(path("tor/hidden_service"));
        // deleteFolder throws on the first file it cannot delete, which aborts this method while
        // Tor is already stopped.
        if(hiddenService.exists()) deleteFolder(hiddenService);

        File newDataDir = new File(path("tor/data_new"));
        if(!newDataDir.exists()) newDataDir.mkdirs();

        // Paths are converted to forward slashes here. The next generateTorrc, run by Refresh or
        // Start, writes tor/data back as DataDirectory.
        String torrcConfig =
            "DataDirectory " + newDataDir.getAbsolutePath().replace("\\","/") + "\n" +
            "HiddenServiceDir " + new File(path("tor/hidden_service")).getAbsolutePath().replace("\\","/") + "\n" +
            "HiddenServicePort 80 127.0.0.1:8080\n" +
            "GeoIPFile " + new File(path("tor/data/geoip")).getAbsolutePath().replace("\\","/") + "\n" +
            "GeoIPv6File " + new File(path("tor/data/geoip6")).getAbsolutePath().replace("\\","/") + "\n";

        Files.write(Paths.get(path("tor/torrc")), torrcConfig.getBytes());
        startTor();
        onionAddress = waitForOnion();
        log("TOR", "=== NEW ADDRESS READY ===\nONION: " + onionAddress + "\nROOT: " + rootDir);

        updateVersions();
    }

    static void deleteFolder(File folder) throws IOException {
        // Works depth-first, removing children before their parent because File.delete fails on a
        // non-empty directory. A failure partway can leave the tree partly deleted.
        if(folder.isDirectory()){
            File[] files = folder.listFiles();
            if(files != null){
                for(File f : files) deleteFolder(f);
            }
        }
        if(!folder.delete()) throw new IOException("Fail to remove old keys: " + folder.getAbsolutePath());
    }

    static void refreshTor() throws Exception {
        // Stops nginx, PHP and Tor, then restarts them in the same order as Start. The
        // hidden_service folder is kept, so the address stays the same as long as its files are
        // still there.
        log("TOR", "Refreshing servers...");
        stopServer();
        stopPHPDaemon();
        stopTor();
        generateTorrc();
        startTor();
        onionAddress = waitForOnion();
        log("TOR", "=== RELOADED ===\nONION: " + onionAddress + "\nROOT: " + rootDir);
        startServer();
        startPHPDaemon();
        updateVersions();
    }

    static void addTray(Image trayImage) {
        // Without system tray support no icon is added, though minimizeToTray still hides the
        // window.
        if(!SystemTray.isSupported()) return;
        try {
            SystemTray tray = SystemTray.getSystemTray();
            trayIcon = new TrayIcon(trayImage, "QuickTorWebServer");
            trayIcon.setImageAutoSize(true);
            PopupMenu popup = new PopupMenu();
            MenuItem show = new MenuItem("Show");
            MenuItem hide = new MenuItem("Hide");
            MenuItem exit = new MenuItem("Exit");
            show.addActionListener(e -> frame.setVisible(true));
            hide.addActionListener(e -> frame.setVisible(false));
            // System.exit ends the JVM without calling stopServer, stopTor or stopPHPDaemon.
            exit.addActionListener(e -> System.exit(0));
            popup.add(show); popup.add(hide); popup.add(exit);
            trayIcon.setPopupMenu(popup);
            tray.add(trayIcon);
        } catch(Exception e){ log("ALERT","Tray error: "+e); }
    }

    static void minimizeToTray() { frame.setVisible(false); }

    static void updateVersions() {
        // Spawns three short-lived processes one after another to read version strings, then sets
        // the header label. Any lookup that fails shows N/A.
        String torVersion = getTorVersion();
        String phpVersion = getPhpVersion();
        String nginxVersion = getNginxVersion();
        versionLabel.setText("TOR " + torVersion + " | PHP " + phpVersion + " | NGINX " + nginxVersion);
    }
    static String getTorVersion() {
        // Takes the third space-separated word of the first output line, so a line shaped like A B
        // X ... yields X.
        try {
            Process p = new ProcessBuilder(path("tor/tor.exe"), "--version").start();
            Scanner s = new Scanner(p.getInputStream());
            if (s.hasNextLine()) {
                String line = s.nextLine();
                String[] parts = line.split(" ");
                if (parts.length >= 3) return parts[2];
            }
        } catch (Exception ignored) {}
        return "N/A";
    }
    static String getPhpVersion() {
        // Takes the second space-separated word of the first line printed by php-cgi -v.
        try {
            Process p = new ProcessBuilder(path("php/php-cgi.exe"), "-v").start();
            Scanner s = new Scanner(p.getInputStream());
            if (s.hasNextLine()) {
                String line = s.nextLine();
                String[] parts = line.split(" ");
                if (parts.length >= 2) return parts[1];
            }
        } catch (Exception ignored) {}
        return "N/A";
    }
    static String getNginxVersion() {
        try {
            // nginx -v prints to stderr, hence the merge. The text after the first slash of the
            // first line is returned trimmed, so name/X yields X.
            Process p = new ProcessBuilder(path("nginx/nginx.exe"), "-v").redirectErrorStream(true).start();
            Scanner s = new Scanner(p.getInputStream());
            if (s.hasNextLine()) {
                String line = s.nextLine();
                String[] parts = line.split("/");
                if (parts.length >= 2) return parts[1].trim();
            }
        } catch (Exception ignored) {}
        return "N/A";
    }

    static void exportHiddenService() throws Exception {
        File sourceDir = new File(path("tor/hidden_service"));
        // listFiles returns null when the path is not a directory, and this check treats that like
        // a missing folder.
        if (!sourceDir.exists() || sourceDir.listFiles() == null) {
            log("ALERT", "Hidden service folder not found!");
            return;
        }

        File backupDir = new File(path("backup/onions"));
        if (!backupDir.exists()) backupDir.mkdirs();

        // The timestamp uses dashes and an underscore instead of colons, which Windows file names
        // do not allow, and it gives each export its own zip.
        String date = java.time.LocalDateTime.now()
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        File zipFile = new File(backupDir, "hidden_service_" + date + ".zip");

        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            // Entry names are prefixed with the folder's own name, for example
            // hidden_service/hostname.
            zipFolder(sourceDir, sourceDir.getName(), zos);
        }

        log("SYS", "Keys exported: " + zipFile.getAbsolutePath());

        // открываем папку в проводнике
        Desktop.getDesktop().open(backupDir);
    }

    static void zipFolder(File folder, String parentName, ZipOutputStream zos) throws IOException {
        // Recurses into subfolders and builds entry names from parentName, so the zip mirrors the
        // directory tree. Only files become entries, so empty directories are not recorded. Each
        // file is copied in 1024-byte chunks, and its entry is closed before the next one opens.
        for (File file : folder.listFiles()) {
            String entryName = parentName + "/" + file.getName();

            if (file.isDirectory()) {
                zipFolder(file, entryName, zos);
            } else {
                try (FileInputStream fis = new FileInputStream(file)) {
                    ZipEntry zipEntry = new ZipEntry(entryName);
                    zos.putNextEntry(zipEntry);

                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                    zos.closeEntry();
                }
            }
        }
    }




}
