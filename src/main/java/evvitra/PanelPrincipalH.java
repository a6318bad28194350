/*
 * Builds the capture window: a fingerprint view on the left, a column of action buttons on the
 * right and two small indicator labels below, all placed by absolute bounds. The panel owns a
 * Util, which holds the database connection and receives the sensor callbacks. After each pair of
 * captures, Util reaches back into the public buttons and labels to light the indicators and
 * enable Guardar or Borrar, and it sends every image through showImage. The button handlers only
 * forward to Util. The constructor arguments decide whether capture starts at once and which page
 * address gets the matched person's id appended.
 */
package evvitra;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

public class PanelPrincipalH extends JPanel {

    private Util procedimientosSDK;
    private JPanel fingerprintViewPanel = null;
    /**
     * Last image passed to showImage. It is null until the first capture, and while it is null the
     * view paints only its background and border.
     */
    private BufferedImage fingerprintImage = null;
    private int cont = 1;
    
    /**
     * Capture switch, read once by the constructor: "s" starts the sensor, and any other value,
     * null included, shuts it down.
     */
    public String tiene="n";
    /**
     * Page address; enviarParametroAJSP rewrites it in place by appending the query string.
     */
    public String direccion;
    
    private JButton btnActivar;
    /**
     * Guardar, Borrar and the two labels are public because Util enables the buttons and recolours
     * the labels directly.
     */
    public JButton btnBorrar;
    private JButton btnDesactivar;
    public JButton btnGuardar;
    public JButton btnSalir;
    public Label label1;
    public Label label2;
    private JPanel panelAcciones;
    private JPanel panelContenedor;
    private JPanel panelListH;

    public PanelPrincipalH(String tiene, String direccion) {

        // Util is created first so that it exists before any handler or capture callback runs. It
        // also opens the database, and it ends the JVM if that fails.
        inicializar();
       
        // Util's image callback touches these components, so they are created here, before capture
        // is started below.
        this.initComponents();
        
        this.tiene=tiene;
        this.direccion=direccion;
        if("s".equals(this.tiene))
        {
        	 procedimientosSDK.inicializarCaptura();//aqui se sube el sensor de huellas
        }
        else
        {
        	procedimientosSDK.finalizarCaptura();//aqui se apaga el sensor de huellas
        }
        this.setVisible(true);

    }

    /**
     * Appends numeroidentafiliado=idT as a query string. For example, with direccion "p.jsp" and
     * idT "123", direccion becomes "p.jsp?numeroidentafiliado=123". If the address is malformed,
     * the URL constructor throws and url is set to null.
     */
    public void enviarParametroAJSP() {
    	
		// una vez identificada la huella, se agrega el id del afiliado
    	// a la direccion recibida inicialmente

    	//lo concateno
    	direccion=direccion+"?"+"numeroidentafiliado="+procedimientosSDK.idT+"";
    	 
    	URL url;
	
			try {
				 url = new URL(direccion);
			} catch (Exception e) {
				 url = null;
	        } 

    }

    /**
     * Applies the platform look and feel before any component is built, so the buttons created
     * later pick it up. If this fails, it only prints a message and the default look stays.
     */
    public void inicializar() {
    	try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            System.err.println("No se pudo aplicar el estilo visual");
        }

        procedimientosSDK = new Util(this);
    }
    
    /**
     * Each call creates a new view panel and stores it in fingerprintViewPanel, so the most
     * recently created panel is the one that paints fingerprintImage.
     */
    private JComponent crearPanelHuella() {

        fingerprintViewPanel = new JPanel() {

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The image is stretched to fill the area inside the borders. With the 80x110
                // bounds and 2-pixel insets from each of the two borders, it is drawn at 4,4 with
                // size 72x102.
                if (fingerprintImage != null) {
                    Insets insets = getInsets();
                    int x = insets.left;
                    int y = insets.top;
                    int w = getWidth() - getInsets().right - getInsets().left;
                    int h = getHeight() - getInsets().bottom - getInsets().top;
                    g.drawImage(fingerprintImage, x, y, w, h, null);
                }
            }
        };
        // These bounds are relative to panelContenedor, whose layout is null, so the view sits
        // just below its titled border.
        fingerprintViewPanel.setBounds(10, 20,80, 110);
        fingerprintViewPanel.setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2),
                new BevelBorder(BevelBorder.LOWERED)));

        if (fingerprintViewPanel != null) {
            return fingerprintViewPanel;
        } else {
            return null;
        }
    }
    
    private void initComponents() {

        panelContenedor = new JPanel();
        panelAcciones = new JPanel();
        btnGuardar = new JButton();
        btnBorrar = new JButton();
        btnSalir = new JButton();
        btnActivar = new JButton();
        btnDesactivar = new JButton();
        panelListH = new JPanel();
        label1 = new Label();
        label2 = new Label();

        // Each property change on this panel, such as the preferredSize that Main sets, adds
        // another view panel to panelContenedor. The view exists only once such an event has
        // fired.
        addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                formPropertyChange(evt);
            }
        });

        // With a null layout, every child is placed by the setBounds calls below, and nothing
        // resizes with the frame.
        setLayout(null);

        panelContenedor.setBorder(BorderFactory.createTitledBorder("Huella"));
        panelContenedor.setLayout(null);

        add(panelContenedor);
        panelContenedor.setBounds(10, 10, 90, 120);

        panelAcciones.setBorder(BorderFactory.createTitledBorder("Acciones"));
        panelAcciones.setLayout(null);

        btnGuardar.setText("Guardar");
        // Guardar and Borrar stay disabled until Util has checked a pair.
        btnGuardar.setEnabled(false);
        btnGuardar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnGuardarActionPerformed(evt);
            }
        });
        panelAcciones.add(btnGuardar);
        btnGuardar.setBounds(10, 30, 71, 23);

        btnBorrar.setText("Borrar");
        btnBorrar.setEnabled(false);
        btnBorrar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnBorrarActionPerformed(evt);
            }
        });
        panelAcciones.add(btnBorrar);
        btnBorrar.setBounds(10, 70, 63, 23);

        btnSalir.setText("Salir");
        btnSalir.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnSalirActionPerformed(evt);
            }
        });
        panelAcciones.add(btnSalir);
        btnSalir.setBounds(10, 110, 53, 23);

        btnActivar.setText("Activar");
        btnActivar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnActivarActionPerformed(evt);
            }
        });
        panelAcciones.add(btnActivar);
        btnActivar.setBounds(10, 150, 67, 23);

        btnDesactivar.setText("Desactivar");
        btnDesactivar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                btnDesactivarActionPerformed(evt);
            }
        });
        panelAcciones.add(btnDesactivar);
        btnDesactivar.setBounds(10, 190, 83, 23);

        add(panelAcciones);
        panelAcciones.setBounds(110, 10, 90, 230);

        panelListH.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        panelListH.setLayout(null);

        // The two labels are capture indicators. Util turns label1 green after the first capture
        // of a pair and label2 green after the second, and turns both back to gray on reset.
        label1.setBackground(Color.gray);
        panelListH.add(label1);
        label1.setBounds(10, 10, 10, 10);

        label2.setBackground(Color.gray);
        panelListH.add(label2);
        label2.setBounds(30, 10, 10, 10);

        add(panelListH);
        panelListH.setBounds(30, 130, 50, 30);
    }

    private void formPropertyChange(PropertyChangeEvent evt) {
        panelContenedor.add(crearPanelHuella());
    }

    /**
     * Salir stops capture but leaves the window open.
     */
    private void btnSalirActionPerformed(ActionEvent evt) {
        procedimientosSDK.finalizarCaptura();
    }

    private void btnBorrarActionPerformed(ActionEvent evt) {
        procedimientosSDK.borrarHuella();
    }

    private void btnGuardarActionPerformed(ActionEvent evt) {
        procedimientosSDK.guardarHuella();
    }

    private void btnActivarActionPerformed(ActionEvent evt) {
        procedimientosSDK.inicializarCaptura();
    }

    private void btnDesactivarActionPerformed(ActionEvent evt) {
        procedimientosSDK.finalizarCaptura();
    }

    /**
     * Util calls this with both raw and processed images. repaint makes the view scale the stored
     * image to its inner area.
     */
    public void showImage(BufferedImage image) {
        fingerprintImage = image;
        repaint();
    }   

}
