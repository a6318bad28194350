/*
 * End-to-end tests of the fingerprint panel and Util. Each test writes synthetic ridge images as
 * numbered PNG files into the sensor folder, where the GrFingerJava reader takes them in name
 * order and removes them. A Swing timer, started once in setUp, answers every option dialog: it
 * records the dialog's message and types the static answer into input dialogs, so tests can steer
 * Guardar and check outcomes by message. Tests then poll with await on label colours, button
 * states, the emptied folder and rows of the poblacion table, read over the shared db connection.
 * clean runs before and after every test and clears messages, leftover captures and rows with test
 * ids.
 */
package evvitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.griaule.grfingerjava.Template;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of the program, run under a display with the sensor stand-in and the delphos database. */
class JobsTest {

    /**
     * Given to the reader through the grfinger.sensor property. An empty folder is how the helpers
     * tell that every capture put there was taken.
     */
    static final Path SENSOR = Path.of("target", "sensor");
    /**
     * Passed to each panel. After an identification, the panel's direccion is expected to be this
     * address with ?numeroidentafiliado= and the id appended.
     */
    static final String ADDRESS = "http://localhost/pagina.jsp";
    /**
     * Message awaited after a pair made from two different seeds.
     */
    static final String MISMATCH = "No corresponden las huellas ingresadas. Por favor intente de nuevo";
    /**
     * Copy-on-write because the timer adds to it on the event dispatch thread while the test
     * thread reads it in await and clears it.
     */
    static final List<String> messages = new CopyOnWriteArrayList<>();
    /** What the next ID dialog is answered with; null cancels it. */
    static volatile String answer;
    /**
     * Never reset, so capture names keep rising through the whole run. Zero padding to four digits
     * keeps name order equal to put order; for example, 0009.png sorts before 0010.png.
     */
    static int files;
    /** The dialog last seen showing; it is answered a tick later, once its modal wait has begun. */
    static Window shown;
    /**
     * Opened once in setUp and shared by clean, stored and the tests' own inserts.
     */
    static Connection db;

    @BeforeAll
    static void setUp() throws Exception {
        // Set before any panel starts capture, since startCapture reads the property each time it
        // starts a reader.
        System.setProperty("grfinger.sensor", SENSOR.toString());
        // clean lists this folder before the first test and would get null from listFiles if the
        // folder did not exist yet.
        SENSOR.toFile().mkdirs();
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/delphos", "postgres", "DB_PASSWORD");
        // Answers every dialog that shows: records its message, types the answer where it asks for one.
        new Timer(50, e -> {
            for (Window window : Window.getWindows()) {
                // Only dialogs whose content pane starts with a JOptionPane are handled; other
                // windows are skipped.
                if (window.isShowing() && window instanceof JDialog dialog
                        && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
                    if (dialog != shown) {
                        shown = dialog;
                        continue;
                    }
                    // Recorded before answering, so a test can await the text even of a dialog
                    // that only needs OK.
                    messages.add(String.valueOf(pane.getMessage()));
                    if (pane.getWantsInput() && answer != null) {
                        // The input value set here is what the input call that opened the dialog
                        // gets back.
                        pane.setInputValue(answer);
                    }
                    // Setting the value closes the dialog. An input dialog with no answer gets
                    // CANCEL_OPTION and no input value, so its caller sees it as cancelled; every
                    // other dialog is confirmed with OK_OPTION.
                    pane.setValue(pane.getWantsInput() && answer == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
                }
            }
        }).start();
    }

    /**
     * Running before and after every test keeps a failed test's leftover captures, rows and
     * messages out of the next one.
     */
    @BeforeEach
    @AfterEach
    void clean() throws Exception {
        messages.clear();
        // Removes captures the reader had not taken, for instance while capture was stopped.
        for (File file : SENSOR.toFile().listFiles()) {
            file.delete();
        }
        PreparedStatement delete = db.prepareStatement("DELETE FROM poblacion WHERE numeroidentafiliado LIKE ?");
        // First rows whose id starts with test, then rows with an empty id, which is the answer
        // one test gives Guardar.
        for (String pattern : List.of("test%", "")) {
            delete.setString(1, pattern);
            delete.executeUpdate();
        }
    }

    /** Puts a capture on the sensor: ridges around a dozen minutiae drawn from the seed, shifted dx pixels. */
    static void put(long seed, int dx) throws Exception {
        Random random = new Random(seed);
        // Centre of the concentric ridges, anywhere in the 300 by 300 image.
        double cx = 300 * random.nextDouble(), cy = 300 * random.nextDouble();
        double[][] minutiae = new double[12][];
        for (int i = 0; i < minutiae.length; i++) {
            // Each minutia lies at least 30 px inside every edge. Its third value, +1 or -1, sets
            // which way its spiral turns.
            minutiae[i] = new double[] {30 + 240 * random.nextDouble(), 30 + 240 * random.nextDouble(), random.nextBoolean() ? 1 : -1};
        }
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Distance from the centre over 9 px gives one ridge every 9 px, so at 18 px the
                // phase is 4π. Subtracting dx moves the whole pattern dx pixels to the right.
                double phase = 2 * Math.PI * Math.hypot(x - dx - cx, y - cy) / 9;
                for (double[] m : minutiae) {
                    // Each minutia adds its angle, so going once around it shifts the phase by ±2π
                    // and a ridge splits or ends there.
                    phase += m[2] * Math.atan2(y - m[1], x - dx - m[0]);
                }
                // The cosine, in [-1, 1], maps to grey levels 0 to 254.
                image.getRaster().setSample(x, y, 0, (int) (127 + 127 * Math.cos(phase)));
            }
        }
        // Written outside the sensor folder and then moved in, so the polling reader never lists a
        // file that is still being written.
        File written = new File("target", "capture.png");
        ImageIO.write(image, "png", written);
        Files.move(written.toPath(), SENSOR.resolve(String.format("%04d.png", ++files)));
    }

    /**
     * The same seed twice gives the same minutiae, with the second copy shifted 4 px, like one
     * finger put down twice. The two files get consecutive names and are taken in that order.
     */
    static void pair(long first, long second) throws Exception {
        put(first, 0);
        put(second, 4);
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms, at most 300 times (about 15 s). The final assert turns a timeout into
        // a failure.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void awaitMessage(String message) throws Exception {
        // Needs an exact text match. Messages are cleared only by clean, so a message recorded
        // earlier in the same test also satisfies it.
        await(() -> messages.contains(message));
    }

    /** A pair of an unstored finger is done once the sensor is empty, label2 green and Guardar on. */
    static void awaitUnstored(PanelPrincipalH panel) throws Exception {
        await(() -> SENSOR.toFile().list().length == 0 && panel.label2.getBackground().equals(Color.GREEN)
                && panel.btnGuardar.isEnabled());
    }

    /** Borrar comes on once the identification is done. */
    static void awaitIdentified(PanelPrincipalH panel, String id) throws Exception {
        awaitMessage("La huella es de " + id);
        await(() -> panel.btnBorrar.isEnabled());
    }

    /** Labels gray, Guardar and Borrar off. */
    static void awaitReset(PanelPrincipalH panel) throws Exception {
        await(() -> panel.label1.getBackground().equals(Color.GRAY) && panel.label2.getBackground().equals(Color.GRAY)
                && !panel.btnGuardar.isEnabled() && !panel.btnBorrar.isEnabled());
    }

    static byte[] stored(String id) throws Exception {
        PreparedStatement select = db.prepareStatement("SELECT huelladactilar FROM poblacion WHERE numeroidentafiliado = ?");
        select.setString(1, id);
        ResultSet rows = select.executeQuery();
        // Null when no row has the id; otherwise the stored huelladactilar bytes.
        return rows.next() ? rows.getBytes(1) : null;
    }

    /** A panel on which the finger of seed is enrolled as id through Guardar. */
    static PanelPrincipalH enrolled(long seed, String id) throws Exception {
        PanelPrincipalH panel = new PanelPrincipalH("s", ADDRESS);
        pair(seed, seed);
        awaitUnstored(panel);
        // Set before the click so the ID dialog that Guardar shows is answered with id; a null id
        // makes the timer cancel it.
        answer = id;
        panel.btnGuardar.doClick();
        return panel;
    }

    /** A Util that takes the sensor's captures, with the finger of seed enrolled as id and captured last. */
    static Util enrolledUtil(long seed, String id) throws Exception {
        PanelPrincipalH panel = new PanelPrincipalH("s", ADDRESS);
        Util util = new Util(panel);
        util.inicializarCaptura();
        pair(seed, seed);
        // Waiting until the panel shows the pair as unstored means both captures were taken before
        // guardarHuella runs.
        awaitUnstored(panel);
        answer = id;
        util.guardarHuella();
        return util;
    }

    /** Puts one capture on the sensor and waits until util has extracted it. */
    static void capture(Util util, long seed) throws Exception {
        // Compared by reference: the wait ends when template is replaced by a new object, even one
        // equal in content.
        Template before = util.template;
        put(seed, 0);
        await(() -> util.template != before);
    }

    static JButton button(PanelPrincipalH panel, int index) {
        // Index into the panel's second child, in the order startShowsThePanelAndCaptures asserts:
        // 0 Guardar, 1 Borrar, 2 Salir, 3 Activar, 4 Desactivar.
        return (JButton) ((Container) panel.getComponent(1)).getComponent(index);
    }

    static int[] pixels(Component component) {
        BufferedImage shot = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Paints into an off-screen image and returns its pixels row by row, so two calls can be
        // compared for any change in drawing. The component needs a non-zero size.
        component.paint(shot.getGraphics());
        return shot.getRGB(0, 0, shot.getWidth(), shot.getHeight(), null, 0, shot.getWidth());
    }

    @Test
    void startShowsThePanelAndCaptures() throws Exception {
        Main.main(new String[] {ADDRESS});
        // The panel's frame is found as the first showing JFrame, since main returns nothing that
        // refers to it.
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isShowing())
                .findFirst().orElseThrow();
        PanelPrincipalH panel = (PanelPrincipalH) frame.getContentPane().getComponent(0);
        assertEquals(List.of("Guardar", "Borrar", "Salir", "Activar", "Desactivar"),
                Arrays.stream(((Container) panel.getComponent(1)).getComponents()).map(b -> ((JButton) b).getText()).toList());
        assertTrue(panel.label1.isShowing() && panel.label2.isShowing());
        assertFalse(panel.btnGuardar.isEnabled() || panel.btnBorrar.isEnabled());
        Component viewer = ((Container) panel.getComponent(0)).getComponent(0);
        // Snapshot of the viewer before any capture; once one capture turns label1 green, the
        // drawing must differ.
        int[] empty = pixels(viewer);
        put(1, 0);
        await(() -> panel.label1.getBackground().equals(Color.GREEN));
        assertFalse(Arrays.equals(empty, pixels(viewer)));
        // Disposed so the frame does not stay showing during later tests.
        frame.dispose();
    }

    @Test
    void aPairOfTwoFingersIsRefused() throws Exception {
        PanelPrincipalH panel = new PanelPrincipalH("s", ADDRESS);
        // Different seeds give different minutiae, so the pair is refused and the panel resets.
        pair(2, 3);
        awaitMessage(MISMATCH);
        awaitReset(panel);
    }

    @Test
    void aStoredFingerIsIdentified() throws Exception {
        PanelPrincipalH panel = enrolled(4, "test4");
        // The same seed again, after enrolment, is matched against the stored row.
        pair(4, 4);
        awaitIdentified(panel, "test4");
        assertFalse(panel.btnGuardar.isEnabled());
        assertEquals(ADDRESS + "?numeroidentafiliado=test4", panel.direccion);
    }

    @Test
    void guardarStoresANewFinger() throws Exception {
        PanelPrincipalH panel = enrolled(5, "test5");
        awaitMessage("La huella dactilar fue ingresada satisfactoriamente");
        assertTrue(stored("test5").length > 0);
        awaitReset(panel);
    }

    @Test
    void guardarStoresNothingWithoutANewId() throws Exception {
        // A row that already exists with a one-byte value, so any Guardar that overwrote test6
        // would show up in stored.
        PreparedStatement insert = db.prepareStatement("INSERT INTO poblacion VALUES (?, ?)");
        insert.setString(1, "test6");
        insert.setBytes(2, new byte[] {6});
        insert.executeUpdate();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Errors printed by Guardar are collected here; the original stream is put back in finally
        // even when the test fails.
        System.setErr(new PrintStream(err, true));
        try {
            // Enrolled with a null answer, so the first Guardar is cancelled. The empty id and the
            // existing test6 are then tried, for three attempts in all.
            PanelPrincipalH panel = enrolled(6, null);
            for (String id : List.of("", "test6")) {
                answer = id;
                panel.btnGuardar.doClick();
            }
        } finally {
            System.setErr(stderr);
        }
        // Limit -1 keeps trailing empty pieces, so n occurrences always give n + 1 pieces: three
        // errors, one per attempt, give 4.
        assertEquals(3, err.toString().split("Error al guardar los datos de la huella.", -1).length - 1);
        // The earlier row is untouched, and no row with an empty id was made.
        assertArrayEquals(new byte[] {6}, stored("test6"));
        assertEquals(null, stored(""));
        assertFalse(messages.contains("La huella dactilar fue ingresada satisfactoriamente"));
    }

    @Test
    void borrarDeletesTheIdentifiedFinger() throws Exception {
        PanelPrincipalH panel = enrolled(7, "test7");
        pair(7, 7);
        awaitIdentified(panel, "test7");
        // Borrar comes on only after the identification.
        panel.btnBorrar.doClick();
        awaitMessage("La huella dactilar fue borrada satisfactoriamente");
        awaitReset(panel);
        assertEquals(null, stored("test7"));
        messages.clear();
        // The same finger, now deleted, is treated as unstored and leaves Borrar off.
        pair(7, 7);
        awaitUnstored(panel);
        assertFalse(panel.btnBorrar.isEnabled());
    }

    @Test
    void desactivarAndSalirStopCaptureAndActivarStartsIt() throws Exception {
        PanelPrincipalH panel = new PanelPrincipalH("s", ADDRESS);
        // Index 4 is Desactivar; Desactivar and Salir are each checked for stopping capture.
        for (JButton stop : List.of(button(panel, 4), panel.btnSalir)) {
            stop.doClick();
            put(8, 0);
            // With capture stopped, the file must still be there after a second.
            Thread.sleep(1000);
            assertEquals(1, SENSOR.toFile().list().length);
            // Activar, at index 3, starts a reader again, which takes the waiting file.
            button(panel, 3).doClick();
            await(() -> SENSOR.toFile().list().length == 0);
        }
    }

    @Test
    void verifyComparesTheLastCaptureWithAnId() throws Exception {
        Util util = enrolledUtil(9, "test9");
        // test9 holds the finger captured last, so the two match.
        util.verify("test9");
        awaitMessage("Las huellas sí coinciden");
        util.verify("test-none");
        awaitMessage("No existe el registro de test-none");
        // Replaces the last capture with another finger before verifying again.
        capture(util, 10);
        util.verify("test9");
        awaitMessage("No corresponde la huella con test9");
    }

    @Test
    void identificarPersonaSearchesTheLastCapture() throws Exception {
        Util util = enrolledUtil(11, "test11");
        util.identificarPersona();
        awaitMessage("La huella es de test11");
        // idT keeps the id of the last match.
        assertEquals("test11", util.idT);
        // A seed stored under no test id, so the search finds no match.
        capture(util, 12);
        util.identificarPersona();
        awaitMessage("No existe ningún registro que coincida con la huella.");
    }
}
