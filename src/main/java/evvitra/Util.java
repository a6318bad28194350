/*
 * Connects the fingerprint SDK to the window and to a PostgreSQL table. When a sensor is plugged
 * in, capture starts on it. Each acquired image is shown and turned into a template, and images
 * are grouped in pairs. When the second image of a pair arrives, verificar checks that the two
 * captures agree, then identificarHuella scans the stored templates for a match, and the result
 * decides whether Guardar or Borrar is enabled. The fields fingerprint, template and idTemporal
 * carry state from these steps to the later button actions guardarHuella and borrarHuella.
 * inicializarCaptura must run before any extraction or matching, because it creates the matching
 * context.
 */
package evvitra;

import com.griaule.grfingerjava.FingerprintImage;
import com.griaule.grfingerjava.GrFingerJava;
import com.griaule.grfingerjava.GrFingerJavaException;
import com.griaule.grfingerjava.IFingerEventListener;
import com.griaule.grfingerjava.IImageEventListener;
import com.griaule.grfingerjava.IStatusEventListener;
import com.griaule.grfingerjava.MatchingContext;
import com.griaule.grfingerjava.Template;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JOptionPane;

public class Util implements IStatusEventListener, IImageEventListener, IFingerEventListener  {

	
    /**
     * Created by inicializarCaptura and null until then; it is replaced each time capture is
     * started again.
     */
    private MatchingContext fingerprintSDK;
	private PanelPrincipalH ui;
    private boolean autoExtract = true;
    private ByteArrayInputStream fingerprintData;
    private int fingerprintDataLength;
    /**
     * Latest acquired image. extract and the biometric overlays read it, so it belongs to the same
     * capture as the template made from it.
     */
    private FingerprintImage fingerprint;

    /**
     * Result of the most recent extract call, or null if that call failed. guardarHuella saves it,
     * and verify and identificarPersona match against it.
     */
    public Template template;
    public Template[] huellasTemp;
    /**
     * Holds one pair: index 0 is the first capture and index 1 is the second.
     */
    public Vector<Template> huellasVec;

    private Connection dbConnection;

    private PreparedStatement guardarStmt;
    private PreparedStatement identificarStmt;
    private PreparedStatement verificarStmt;
    /**
     * Position in the current pair: 0 means the next image starts a pair, and 1 means it completes
     * one.
     */
    private int cont = 0;
    /**
     * Id of the row that identificarHuella last matched; borrarHuella uses it as the delete key.
     */
    private String idTemporal;
	private PreparedStatement borrarStmt;
    public String identificacion = "";
    /**
     * Set on a match by identificarHuella and identificarPersona; enviarParametroAJSP reads it.
     */
    public String idT="";

    public Util() {
    }

    /**
     * If the database can't be opened, initDB ends the JVM with status 1.
     */
    public Util(PanelPrincipalH ui) {
        this.ui = ui;
        initDB();
        huellasVec = new Vector<Template>();
    }

    /**
     * The SDK calls this when a sensor is connected. It starts capture on that sensor with this
     * object as both event listeners.
     */
    public void onSensorPlug(String idSensor) {
        try {
            GrFingerJava.startCapture(idSensor, this, this);
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
        }
    }

    public void onSensorUnplug(String idSensor) {
        try {
            GrFingerJava.stopCapture(idSensor);
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Trace of a pair. On the first image, cont is 0, so the vector is cleared; cont becomes 1,
     * label1 turns green, the template goes to index 0 and both actions are disabled. On the
     * second image, cont becomes 2, label2 turns green, cont is reset to 0, the template goes to
     * index 1, and the pair is checked before the vector is emptied.
     */
    public void onImageAcquired(String idSensor, FingerprintImage huellaDigital) {
        fingerprint = huellaDigital;
        ui.showImage(huellaDigital);



        if(cont==0){
               huellasVec.clear();//borro el vector de las huellas
        }

        if(cont<=2){
        	cont++;
            if (cont == 1) {
            	ui.label1.setBackground(Color.GREEN);
            	ui.label2.setBackground(Color.GRAY);
            	// extract returns null on failure, and that null is stored in the pair like any
            	// other result.
            	huellasVec.add(0, extract());
              		 ui.btnGuardar.setEnabled(false);
              		 ui.btnBorrar.setEnabled(false);
            } 
            if (cont == 2) {
            	ui.label2.setBackground(Color.GREEN);
            	// cont is reset before matching, so the next image starts a fresh pair whatever
            	// verificar does.
            	cont=0;
            	huellasVec.add(1,extract());
                verificar(huellasVec);
                huellasVec.clear();
            }  
      }      
 }

    public void onFingerDown(String idSensor) {
    }

    public void onFingerUp(String idSensor) {
    }

    /**
     * Points the SDK at one directory for both its native libraries and its license. Main passes
     * ".", so both are looked up in the working directory, and it calls this before the panel and
     * its capture exist.
     */
    public static void setFingerprintSDKNativeDirectory(String directorio) {
        File diretorio;

        diretorio = new File(directorio);
        try {
            GrFingerJava.setNativeLibrariesDirectory(diretorio);
            GrFingerJava.setLicenseDirectory(diretorio);
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
        }

    }

    public void inicializarCaptura() {
        try {
            // Creates a fresh matching context each time capture is started, and Activar calls
            // this again, replacing the old context. Any failure here ends the JVM with status 1.
            fingerprintSDK = new MatchingContext();
            GrFingerJava.initializeCapture(this);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public void finalizarCaptura() {
        try {
            GrFingerJava.finalizeCapture();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs inicializarCaptura to have created fingerprintSDK. If extraction throws, the template
     * is cleared and null is returned.
     */
    public Template extract() {
               
        try {
            template = fingerprintSDK.extract(fingerprint);
            // Replaces the raw image in the view with the SDK's rendering of the extracted
            // template over the captured image.
            ui.showImage(GrFingerJava.getBiometricImage(template, fingerprint));
                    
            
        } catch (GrFingerJavaException e) {
            template = null;
            e.printStackTrace();
        }
        
         return this.template;
    }

    private void initDB() {

        try {
            // Loads the PostgreSQL driver, then prepares the statements once. The other methods
            // reuse these statements, only binding parameters and executing them.
            Class.forName("org.postgresql.Driver");

            dbConnection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/delphos", "postgres", "DB_PASSWORD");

            guardarStmt = dbConnection.prepareStatement(
                    "INSERT INTO poblacion(numeroidentafiliado, huelladactilar) values(?,?)");
            identificarStmt = dbConnection.prepareStatement(
                    "SELECT * FROM poblacion");
            verificarStmt = dbConnection.prepareStatement(
                    "SELECT huelladactilar FROM poblacion WHERE numeroidentafiliado=?");
            borrarStmt = dbConnection.prepareStatement("DELETE FROM thuelladactilar WHERE id = ?");

        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void destroyDB() {
        try {
            guardarStmt.close();
            identificarStmt.close();
            dbConnection.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
/**
 * Deletes by idTemporal, the id stored by the last identificarHuella match; Borrar is enabled only
 * after such a match. The buttons and indicators are reset only when the delete succeeds.
 */
public void borrarHuella() {
    	try {
				borrarStmt.setString(1, idTemporal);
	    			
	    			borrarStmt.executeUpdate();
	    			JOptionPane.showMessageDialog(ui, "La huella dactilar fue borrada satisfactoriamente");
	    			
	    			ui.btnGuardar.setEnabled(false);
	    			ui.btnBorrar.setEnabled(false);
	    			ui.label1.setBackground(Color.GRAY);
	    			ui.label2.setBackground(Color.GRAY);
		} catch (SQLException e) {
          e.printStackTrace();
    }
}

    
    
    /**
     * Saves the template field, which after a pair holds the second capture. At least one
     * extraction must have happened first. A cancelled or empty dialog stores nothing and is
     * reported as an error.
     */
    public void guardarHuella() {
    	
        	// The stream and its length both come from the template's data and are passed together
        	// to setBinaryStream.
        	fingerprintData = new ByteArrayInputStream(template.getData());
            fingerprintDataLength = template.getData().length;
            
            identificacion = JOptionPane.showInputDialog("Digite Número de Identificación:");
            try {
                
            	
                // Throwing SQLException sends an empty or cancelled entry to the same catch as a
                // database error, which skips both the insert and the UI reset.
                if (identificacion == null || identificacion.isEmpty()) {
                    throw new SQLException("Número de identificación vacío");
                }
            	guardarStmt.setString(1, identificacion);
                guardarStmt.setBinaryStream(2, fingerprintData, fingerprintDataLength);//se insertan los datos de la huella
                guardarStmt.execute();
                // Both actions are disabled after a save, so a new pair must be captured before
                // either can be used again.
                ui.btnGuardar.setEnabled(false);
                ui.btnBorrar.setEnabled(false);
                ui.label1.setBackground(Color.GRAY);
                ui.label2.setBackground(Color.GRAY);
                JOptionPane.showMessageDialog(ui, "La huella dactilar fue ingresada satisfactoriamente");


                
            } catch (SQLException ex) {
                System.err.println("Error al guardar los datos de la huella.");
                ex.printStackTrace();
            }
    }

    /**
     * Checks the current template against the row stored for id. A missing row, a mismatch and a
     * match each show their own dialog.
     */
    public void verify(String id) {

        try {
            verificarStmt.setString(1, id);
            ResultSet rs = verificarStmt.executeQuery();

            if (rs.next()) {

                byte[] templateBuffer = rs.getBytes("huelladactilar");
                Template referenceTemplate = new Template(templateBuffer);

                boolean coinciden = fingerprintSDK.verify(template,
                                                          referenceTemplate);

                if (coinciden) {
                    ui.showImage(GrFingerJava.getBiometricImage(template,
                                                                fingerprint, fingerprintSDK));
                    JOptionPane.showMessageDialog(ui, "Las huellas sí coinciden");//cuando la huella coincide

                } else {

                    JOptionPane.showMessageDialog(ui,
                                                  "No corresponde la huella con " + id,"Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(ui, "No existe el registro de " +
                                              id,"Error", JOptionPane.ERROR_MESSAGE);

            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
        }

    }
    

    /**
     * Checks that both captures of a pair come from the same finger, then looks that finger up in
     * the table. A known finger enables only Borrar, an unknown one enables only Guardar, and a
     * mismatched pair resets the indicators and disables both. An SDK error is only printed and
     * leaves the buttons as they were.
     */
    public boolean verificar(Vector<Template> huellas) {//verifica la huella ingresada
        try {
            boolean coinciden = fingerprintSDK.verify(huellas.elementAt(0),huellas.elementAt(1));

            if (coinciden) {
                coinciden = fingerprintSDK.verify(huellas.elementAt(0),huellas.elementAt(1));

                if (coinciden) {  //si las huellas coinciden compruebo a ver si existe alguna que cooincida en la base de datos
              
                	// Only the first capture of the pair is searched for. identificarHuella also
                	// shows the match and updates the page address.
                	if(identificarHuella(huellas.elementAt(0))){         //si existe la huella en el sistema
            		
                		ui.btnBorrar.setEnabled(true);
                		ui.btnGuardar.setEnabled(false);
                	}
            	
                	else {//si no existe, se habilita el guardado de la huella
                 
                		ui.btnBorrar.setEnabled(false);
                		ui.btnGuardar.setEnabled(true);
            		
                	}
            	
                } else {

                    JOptionPane.showMessageDialog(ui, "No corresponden las huellas ingresadas. Por favor intente de nuevo","Error", JOptionPane.ERROR_MESSAGE);
                    ui.label1.setBackground(Color.GRAY);
                    ui.label2.setBackground(Color.GRAY);
                    huellasVec.clear();
                    ui.btnBorrar.setEnabled(false);
                    ui.btnGuardar.setEnabled(false);
                }

            } else {

                JOptionPane.showMessageDialog(ui, "No corresponden las huellas ingresadas. Por favor intente de nuevo","Error", JOptionPane.ERROR_MESSAGE);
                    ui.label1.setBackground(Color.GRAY);
                    ui.label2.setBackground(Color.GRAY);
                    huellasVec.clear();
                    ui.btnBorrar.setEnabled(false);
                    ui.btnGuardar.setEnabled(false);
            }
            
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
           
        }
        
		return false;

    }
    
    /**
     * Scans every stored row against the current template and stops at the first match. If several
     * rows match, the first one the query returns wins. If no row matches, or the table is empty,
     * a not-found dialog is shown.
     */
    public void identificarPersona() {
        try {
            ResultSet rsIdentificar = identificarStmt.executeQuery();

            boolean coinciden;

            while (rsIdentificar.next()) {

                byte[] templateBuffer = rsIdentificar.getBytes("huelladactilar");
                Template referenceTemplate = new Template(templateBuffer);

                coinciden = fingerprintSDK.verify(template, referenceTemplate);

                if (coinciden) {
                    ui.showImage(GrFingerJava.getBiometricImage(template,fingerprint, fingerprintSDK));
                    idT=rsIdentificar.getString("numeroidentafiliado");
                    JOptionPane.showMessageDialog(ui, "La huella es de " + rsIdentificar.getString("numeroidentafiliado"));

                    return;
                }

            }
            JOptionPane.showMessageDialog(ui, "No existe ningún registro que coincida con la huella.");

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Same scan as identificarPersona, but for a given template and with a result. It returns true
     * on the first match, after storing the id in idTemporal and idT and appending it to the page
     * address. It returns false when nothing matches or when a database or SDK error occurs.
     */
    public boolean identificarHuella(Template tempTemplate) {
      
    	try {
            ResultSet rsIdentificar = identificarStmt.executeQuery();

            boolean coinciden;

            while (rsIdentificar.next()) {

                byte[] templateBuffer = rsIdentificar.getBytes("huelladactilar");
                Template referenceTemplate = new Template(templateBuffer);

                coinciden = fingerprintSDK.verify(tempTemplate, referenceTemplate);

                if (coinciden) {
                    ui.showImage(GrFingerJava.getBiometricImage(tempTemplate,fingerprint, fingerprintSDK));
                    idTemporal=rsIdentificar.getString("numeroidentafiliado");  
                    //idT se agrega luego a la direccion de la pagina jsp
                    idT=rsIdentificar.getString("numeroidentafiliado");  
                    JOptionPane.showMessageDialog(ui, "La huella es de " + idTemporal);
                      
                    
                    //se agrega el id de la persona a la direccion de la pagina jsp
                    ui.enviarParametroAJSP();




                    return true;
                }
            

            }
           

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
        }
    	return false;

    }

	

}
