/*
 * Keeps at most one downloaded file in the app's private files directory under a fixed name,
 * together with its MIME type and a random id. Each setFile overwrites the previous file and
 * issues a new id, so getFile(id) and getType(id) answer only for the latest id and return null
 * for older ones. One instance is shared process-wide through getInstance, which holds the
 * application context.
 */
package se.mimero.ef.mobil.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class SkatteverketSingleFileStore {

	private static final String FILE_NAME = "tempfile";
	private static final int BUFFER_SIZE = 8192;
	
    private static volatile SkatteverketSingleFileStore INSTANCE;

    private final Random random = new Random();
    private final Context context;
    
    private String id;
    private String type;
    
    public SkatteverketSingleFileStore(Context context) {
		this.context = context;
	}
    
    public static SkatteverketSingleFileStore getInstance(Context context) {
        
    	// Double-checked locking; the volatile field makes the built instance visible to other
    	// threads.
    	if (INSTANCE == null) {
            synchronized (SkatteverketSingleFileStore.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SkatteverketSingleFileStore(context.getApplicationContext());
                }
            }
        }
    	
        return INSTANCE;
    }

    public File getFile(String id) {
    	if(id.equals(this.id)) {
    		return getFile();
    	} else {
    		return null;
    	}
    }
    
    public String setFile(String type, InputStream inputStream) {
		try {
			// Both streams are closed even on error, and any IOException clears id and type so no
			// earlier id still matches.
			OutputStream outputStream = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			try {
				try {
					int n;
					byte[] buffer = new byte[BUFFER_SIZE];
					
					while ((n = inputStream.read(buffer)) > 0) {
						outputStream.write(buffer, 0, n);
					}
				} finally {
					inputStream.close();
				}
			} finally {
				outputStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			this.type = null;
			this.id = null;
			return null;
		}
		
		// Type and id are set only after the copy completes.
		this.type = type;
		this.id = String.valueOf(Math.abs(random.nextLong()));
    	return id;
    }
    
    public String getType(String id) {
    	if(id.equals(this.id)) {
    		return type;
    	} else {
    		return null;
    	}
    }
    
    public void clean() {
    	File file = getFile();
    	if(file.exists()) {
    		file.delete();
    	}
    }
    
    private File getFile() {
    	return new File(context.getFilesDir(), FILE_NAME);
    }
}
