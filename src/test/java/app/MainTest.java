/*
 * Drives the program's Main class end to end through one ordered run of JUnit tests that share a
 * single running instance and its working folder. A one-time setup empties that folder, copies in
 * the default data and the stub launchers, writes a small webroot, and starts the program. Each
 * test then acts through Main's static fields, buttons and methods, and checks generated config
 * files, console.log, the clipboard, open ports or HTTP replies. Later tests depend on the state
 * earlier ones leave behind, such as a started server, a known onion or a toggled checkbox, so the
 * @Order numbers must be kept.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The jobs of ../shared/jobs.md, one after the other as a user would do them, in a throw-away folder
 * (target/work, set by the pom) laid out like the program's own, with the launchers of stubs/.
 * Runs under X (xvfb-run): the window, the clipboard and the file manager need it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(90)
class MainTest {
    /**
     * The repo.dir system property must be set; otherwise Paths.get receives null and the class
     * fails to initialise.
     */
    static final Path repo = Paths.get(System.getProperty("repo.dir"));
    /**
     * Setup and every file check act on Main's own base directory, not on a separate copy of it.
     */
    static final Path work = Paths.get(Main.BASE_DIR);

    @BeforeAll
    static void launch() throws Exception {
        // Reverse order visits children before their parents, so each folder is already empty when
        // it is deleted; the root itself is kept. Files.walk throws if the folder does not exist,
        // so it must be created beforehand.
        try (Stream<Path> old = Files.walk(work)) {
            for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                if (!p.equals(work)) Files.delete(p);
            }
        }
        // Only the direct entries of the repository's data folder are copied, each to the same
        // name under data.
        try (Stream<Path> defaults = Files.list(repo.resolve("data"))) {
            for (Path f : (Iterable<Path>) defaults::iterator) copy(f, "data/" + f.getFileName());
        }
        // Each launcher from stubs/ is placed at the relative path under the working folder from
        // which the program runs that service.
        copy(repo.resolve("stubs/tor/tor.exe"), "tor/tor.exe");
        copy(repo.resolve("stubs/nginx/nginx.exe"), "nginx/nginx.exe");
        copy(repo.resolve("stubs/php/php-cgi.exe"), "php/php-cgi.exe");
        Files.createDirectories(work.resolve("www"));
        // The script computes 6 * 7, so a reply of "PHP says 42" shows PHP ran it, not that nginx
        // returned its source; page.html checks static serving.
        Files.writeString(work.resolve("www/index.php"), "<?php echo 'PHP says ' . (6 * 7);");
        Files.writeString(work.resolve("www/page.html"), "<p>a static page</p>");
        startProgram();
    }

    @AfterAll
    static void stopAll() {
        // These calls stop the services started during the run, so no process keeps ports 8080,
        // 9000 or 9050 busy afterwards.
        Main.stopServer();
        Main.stopTor();
        Main.stopPHPDaemon();
    }

    @Test @Order(1)
    void launchMakesConfigsPointedAtTheWebroot() throws Exception {
        // Right after launch, php.ini and nginx.conf must both name work/www, both flags must read
        // false, and the webroot line must appear in the on-screen log and in console.log alike.
        String webroot = work.resolve("www").toString();
        assertTrue(read("php/php.ini").contains("open_basedir = \"" + webroot + "\""));
        assertTrue(read("nginx/conf/nginx.conf").contains("root \"" + webroot + "\";"));
        Properties config = config();
        assertEquals("false", config.getProperty("myconfig"));
        assertEquals("false", config.getProperty("autorun"));
        assertTrue(Main.frame.isVisible());
        String line = "[WEB] Directory updated to: " + webroot;
        assertTrue(Main.logDoc.getText(0, Main.logDoc.getLength()).contains(line));
        assertTrue(read("console.log").contains(line));
    }

    @Test @Order(2)
    void closingTheWindowHidesIt() throws Exception {
        // The close event is dispatched on the event thread, as a click on the close box would be;
        // the window must end up hidden, and it is shown again for the later tests.
        SwingUtilities.invokeAndWait(() -> Main.frame.dispatchEvent(new WindowEvent(Main.frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(Main.frame.isVisible());
        SwingUtilities.invokeAndWait(() -> Main.frame.setVisible(true));
    }

    @Test @Order(3)
    void buttonsThatNeedAServerRefuseBeforeStart() throws Exception {
        // With nothing started, refresh, new address, export and copy must each refuse and only
        // log an alert.
        String out = logged(() -> {
            Main.refreshBtn.doClick();
            Main.newAddrBtn.doClick();
            button("Export keys").doClick();
            Main.copyOnionToClipboard();
        });
        // Split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of matches: text holding the alert twice splits into three pieces, giving
        // 2.
        assertEquals(2, out.split("\\[ALERT\\] Start server first!", -1).length - 1);
        assertTrue(out.contains("[ALERT] Tor must be running first!"));
        assertTrue(out.contains("[ALERT] No .onion to copy."));
    }

    @Test @Order(4)
    void statusMonitorReportsEachServiceThatIsDown() throws Exception {
        // Nothing has been started yet, so each of the three services must be reported down with
        // its port.
        String out = logged(Main::checkServices);
        assertTrue(out.contains("[CRITICAL] NGINX not running or port 8080 closed!"));
        assertTrue(out.contains("[CRITICAL] PHP daemon not running or port 9000 closed!"));
        assertTrue(out.contains("[CRITICAL] Tor not running or port 9050 closed!"));
    }

    @Test @Order(5)
    void torBootstrapIsTheLastBootstrappedLineOfTheLog() {
        // The value is 0 before any Bootstrapped line. After these two lines it is 45, taken from
        // the later line and not the first one.
        assertEquals(0, Main.getTorBootstrap());
        Main.log("TOR", "[notice] Bootstrapped 10% (conn_done): Connected to a relay");
        Main.log("TOR", "[notice] Bootstrapped 45% (requesting_descriptors): Asking for relay descriptors");
        assertEquals(45, Main.getTorBootstrap());
    }

    @Test @Order(6)
    void startServesTheWebrootThroughNginxAndPhpAndShowsTheOnion() throws Exception {
        // Called directly, this must return only once the onion address is set, because the next
        // line checks it at once; get still retries until nginx answers.
        Main.startTorServer();
        // A v3 onion name is 56 base32 characters, a to z and 2 to 7, followed by .onion.
        assertTrue(Main.onionAddress.matches("[a-z2-7]{56}\\.onion"), Main.onionAddress);
        assertEquals("PHP says 42", get(""));
        assertEquals("<p>a static page</p>", get("page.html"));
        assertTrue(Main.versionLabel.getText().matches("TOR [0-9.]+ \\| PHP [0-9.]+ \\| NGINX [0-9.]+"), Main.versionLabel.getText());
        assertFalse(logged(Main::checkServices).contains("CRITICAL"));
    }

    @Test @Order(7)
    void statusTellsServicesRootsAndOnion() throws Exception {
        // The status line must read "Connecting... 5%", so the test waits until Tor's bootstrap
        // reports exactly 5. waitFor has no limit of its own; the class's 90-second timeout ends a
        // stuck wait.
        waitFor(() -> Main.getTorBootstrap() == 5);
        String webroot = work.resolve("www").toString();
        String out = logged(Main::printStatus);
        assertTrue(out.contains("[WEB] OK | port 8080: true"), out);
        assertTrue(out.contains("[PHP] OK | port 9000: true"), out);
        assertTrue(out.contains("[TOR] Connecting... 5% | port 9050: true"), out);
        // The trailing newline checks that the path is the whole value, not a prefix of a longer
        // one.
        assertTrue(out.contains("[WEBROOT]  " + webroot + "\n"), out);
        assertTrue(out.contains("[PHPROOT]  " + webroot + "\n"), out);
        assertTrue(out.contains("[ONION] http://" + Main.onionAddress + "\n"), out);
    }

    @Test @Order(8)
    void copyPutsTheOnionOnTheClipboard() throws Exception {
        Main.copyOnionToClipboard();
        assertEquals(Main.onionAddress, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    @Test @Order(9)
    void exportZipsTheHiddenServiceKeys() throws Exception {
        // The exported zip is checked by its entries, then the folder window that the export
        // opened is cleaned up.
        Main.exportHiddenService();
        Path[] zips;
        // Exactly one zip is expected; this holds because setup emptied the working folder and
        // this is the only export in the run.
        try (Stream<Path> files = Files.list(work.resolve("backup/onions"))) { zips = files.toArray(Path[]::new); }
        assertEquals(1, zips.length);
        String hostname = null;
        boolean secretKey = false;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0].toFile()))) {
            // Every entry is scanned: the hostname file's trimmed text must equal the current
            // onion, and the secret key only has to be present.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals("hidden_service/hostname")) hostname = new String(zip.readAllBytes()).trim();
                secretKey |= e.getName().equals("hidden_service/hs_ed25519_secret_key");
            }
        }
        assertEquals(Main.onionAddress, hostname);
        assertTrue(secretKey);
        // the file manager that Desktop.open started for this folder
        String folder = work.resolve("backup/onions").toString();
        // Wait until a process whose command line ends with the folder path appears, then destroy
        // every match so none outlives the run.
        waitFor(() -> ProcessHandle.allProcesses().anyMatch(p -> p.info().commandLine().orElse("").endsWith(folder)));
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith(folder)).forEach(ProcessHandle::destroy);
    }

    @Test @Order(10)
    void refreshRestartsAllOnTheSameOnion() throws Exception {
        String onion = Main.onionAddress;
        // A refresh restarts the services with the existing keys, so the onion must stay the same
        // and PHP must still answer.
        Main.refreshTor();
        assertEquals(onion, Main.onionAddress);
        assertEquals("PHP says 42", get(""));
    }

    @Test @Order(11)
    void newAddressReplacesTheKeys() throws Exception {
        String onion = Main.onionAddress;
        // The old key is read first. After generateNewOnion, the test waits for the key file to
        // exist before comparing its bytes with the old ones.
        byte[] oldKey = Files.readAllBytes(work.resolve("tor/hidden_service/hs_ed25519_secret_key"));
        Main.generateNewOnion();
        assertTrue(Main.onionAddress.matches("[a-z2-7]{56}\\.onion"), Main.onionAddress);
        assertNotEquals(onion, Main.onionAddress);
        waitFor(() -> Files.exists(work.resolve("tor/hidden_service/hs_ed25519_secret_key")));
        assertFalse(Arrays.equals(oldKey, Files.readAllBytes(work.resolve("tor/hidden_service/hs_ed25519_secret_key"))));
    }

    @Test @Order(12)
    void stopFreesThePortsAndStartServesAgain() throws Exception {
        // Stop must free all three service ports before anything is started again.
        Main.stopBtn.doClick();
        for (int port : new int[] {8080, 9000, 9050}) assertFalse(Main.isPortOpen("127.0.0.1", port), "port " + port);
        String out = logged(() -> {
            Main.startBtn.doClick();
            Main.startBtn.doClick(); // while the first start runs: starts nothing more
            // stopBtn becoming enabled marks the end of the start, and only then is the page
            // fetched.
            waitFor(Main.stopBtn::isEnabled);
            assertEquals("PHP says 42", get(""));
        });
        // Exactly one READY line in the log shows the second click did not start a second run.
        assertEquals(1, out.split("=== READY ===", -1).length - 1, out);
        Main.stopBtn.doClick();
        assertFalse(Main.isPortOpen("127.0.0.1", 8080));
    }

    @Test @Order(13)
    void customConfigsLeaveTheConfigFilesAlone() throws Exception {
        // Turning custom configs on must save myconfig=true and disable the root button. The
        // current files are kept to compare against after the calls below.
        Main.myConfigCheck.doClick();
        assertEquals("true", config().getProperty("myconfig"));
        assertFalse(Main.rootBtn.isEnabled());
        String php = read("php/php.ini"), nginx = read("nginx/conf/nginx.conf"), torrc = read("tor/torrc");
        // rootDir points at a different folder, so any rewrite would show up as a change in the
        // file contents.
        Main.rootDir = work.resolve("elsewhere").toString();
        String out = logged(() -> {
            Main.generatePhpIni();
            Main.generateNginxConf();
            Main.generateTorrc();
            Main.chooseRootFolder(Main.frame);
        });
        assertEquals(php, read("php/php.ini"));
        assertEquals(nginx, read("nginx/conf/nginx.conf"));
        assertEquals(torrc, read("tor/torrc"));
        // Each of the four calls must refuse and log the alert once.
        assertEquals(4, out.split("\\[ALERT\\] Custom configs enabled!", -1).length - 1);
        // Custom configs are turned off again, so the next test can regenerate both files.
        Main.myConfigCheck.doClick();
        assertEquals("false", config().getProperty("myconfig"));
    }

    @Test @Order(14)
    void aChosenWebrootIsWrittenToBothConfigsAndShownByStatus() throws Exception {
        // The chosen folder must reach both configs, and printStatus must report it as both
        // webroot and PHP root.
        Path site = Files.createDirectories(work.resolve("site"));
        Main.rootDir = site.toString();
        Main.generatePhpIni();
        Main.generateNginxConf();
        String out = logged(Main::printStatus);
        assertTrue(out.contains("[WEBROOT]  " + site + "\n"), out);
        assertTrue(out.contains("[PHPROOT]  " + site + "\n"), out);
    }

    @Test @Order(15)
    void startupRunCheckBoxMakesAndRemovesTheShortcut() throws Exception {
        // Ticking the box must create a shortcut whose text contains the jar path and save
        // autorun=true; unticking must undo both.
        Main.startupCheck.doClick();
        assertTrue(Main.isStartupShortcutPresent());
        assertTrue(Files.readString(Main.getShortcutPath()).contains(Main.getJarPath()));
        assertEquals("true", config().getProperty("autorun"));
        Main.startupCheck.doClick();
        assertFalse(Main.isStartupShortcutPresent());
        assertEquals("false", config().getProperty("autorun"));
    }

    @Test @Order(16)
    void launchPutsTheShortcutInLineWithAutorun() throws Exception {
        // At launch the shortcut must follow the autorun setting. First, a shortcut that exists
        // while autorun is false must be removed; then, with autorun true, a missing one must be
        // recreated.
        Main.createStartupShortcut();
        startProgram();
        assertFalse(Main.isStartupShortcutPresent());

        Main.startupCheck.doClick();
        Main.removeStartupShortcut();
        startProgram();
        assertTrue(Main.isStartupShortcutPresent());
        // With autorun on, launch must start the services and hide the window: versions replace
        // the "TOR N/A" text, and ports 8080 and 9000 open.
        waitFor(() -> !Main.versionLabel.getText().startsWith("TOR N/A") && !Main.frame.isVisible());
        waitFor(() -> Main.isPortOpen("127.0.0.1", 8080) && Main.isPortOpen("127.0.0.1", 9000));
        // Everything is stopped and autorun is turned off again, so the run ends with no services
        // and no shortcut.
        Main.stopBtn.doClick();
        Main.startupCheck.doClick();
    }

    // ===================== helpers =====================
    interface Action { void run() throws Exception; }

    /**
     * main runs in this JVM, so calling it again relaunches into the same static fields of Main.
     * Each empty invokeAndWait returns only after everything queued on the event thread before it
     * has run.
     */
    static void startProgram() throws Exception {
        Main.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {}); // the window is made
        SwingUtilities.invokeAndWait(() -> {}); // and the lines it logged meanwhile are in it
    }

    /** What the action adds to console.log. */
    static String logged(Action action) throws Exception {
        // The log must only grow during the action, since the bytes past the earlier size are
        // taken as the action's output, decoded with the platform charset.
        long before = Files.size(Main.consoleLog);
        action.run();
        byte[] all = Files.readAllBytes(Main.consoleLog);
        return new String(all, (int) before, all.length - (int) before);
    }

    /**
     * Polls every 200 ms with no limit; only the class timeout ends a condition that never holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        while (!condition.getAsBoolean()) Thread.sleep(200);
    }

    /** A page from nginx on 127.0.0.1:8080, once nginx and PHP answer. */
    static String get(String page) throws Exception {
        // Connection failures are retried: the 51st failure, at i == 50, is rethrown. That gives
        // 51 attempts and 50 pauses of 200 ms, about 10 seconds in all.
        for (int i = 0; ; i++) {
            try (InputStream in = new URL("http://127.0.0.1:8080/" + page).openStream()) {
                return new String(in.readAllBytes());
            } catch (IOException e) {
                if (i == 50) throw e;
                Thread.sleep(200);
            }
        }
    }

    /**
     * Returns null when no button has this text, so a call such as doClick on the result then
     * throws.
     */
    static AbstractButton button(String text) {
        return find(Main.frame.getContentPane(), text);
    }

    /**
     * Depth-first search through nested containers that returns the first button whose text equals
     * the given text exactly.
     */
    static AbstractButton find(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            AbstractButton inside = c instanceof Container ? find((Container) c, text) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    /**
     * Parent folders are created first. Files.copy without REPLACE_EXISTING fails if the target
     * exists, which the emptied working folder rules out.
     */
    static void copy(Path from, String to) throws IOException {
        Files.createDirectories(work.resolve(to).getParent());
        Files.copy(from, work.resolve(to), StandardCopyOption.COPY_ATTRIBUTES);
    }

    static String read(String file) throws IOException {
        return Files.readString(work.resolve(file));
    }

    /**
     * Reads data/config.config afresh on each call, so each check sees what the program last
     * saved; values come back as the strings "true" or "false".
     */
    static Properties config() throws IOException {
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(work.resolve("data/config.config"))) { config.load(in); }
        return config;
    }
}
