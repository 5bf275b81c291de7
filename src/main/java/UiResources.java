import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UiResources
{
	// Construction.
											public UiResources(  )
											{
											}
											public UiResources( byte resourceIndex )
											{
												try
												{
													InputStream ui = new ByteArrayInputStream( DrawUtils.readResourceSlice( resourceIndex, "/data/ui.mid" ) );

													// Keep track of what it currently stored (resource index).
													this.resourceIndex = resourceIndex;

													// Read the frame table.
													frames = DrawUtils.readIntArray2D( ui );
													// Read the strings.
													strings = DrawUtils.readStrings( ui );

													ui.close( );
												}
												// Print I/O failures and keep the defaults.
												catch ( IOException ioe )
												{
													ioe.printStackTrace( );
												}
											}

	/* data */
	// Frame table.
	public int										frames[][] = null;
	// Strings.
	public String									strings[] = null;
	// The stored resources block index.
	public int										resourceIndex = -1;
};
