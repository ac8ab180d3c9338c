package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.Properties;

/**
 * A result read from a text file that createTextFile writes: TMP/txt.&lt;result ID&gt;.content,
 * a line a row of URL-encoded values separated by single spaces, in the order of the metadata's
 * fields.
 */
public abstract class TextFileResult extends Result {
	/** The fields of a result file and the sorts of its rows. */
	public static class MetaData {
		private String[] m_fields;
		private String[] m_sorts = new String[0];

		public void setFields(String[] fields) {
			m_fields = fields;
		}

		/** @param sorts fields to sort by, first first, each prefixed "a_" (ascending) or "d_" (descending) */
		public void setSorts(String[] sorts) {
			m_sorts = sorts;
		}
	}

	protected final TableDescriptor m_descriptor;
	/** the columns of the descriptor's params */
	protected final String[] m_fields;
	protected final MetaData m_metaData = new MetaData();
	/**
	 * Time plus Helper.getCounter names this result's file TMP/txt.<ID>.content.
	 */
	protected final String m_resultID = System.currentTimeMillis() + "." + Helper.getCounter();

	public TextFileResult(TableDescriptor descriptor) {
		m_descriptor = descriptor;
		m_fields = descriptor.getTableParams().getColumns();
	}

	/**
	 * Runs createTextFile and reads the rows of the file it wrote (none when it returned false),
	 * sorted by the metadata's sorts; the file is deleted.
	 */
	protected void objectInit() {
		if (!createTextFile())
			return;
		File file = new File(IMEnvBase.getEnv("TMP") + "/txt." + m_resultID + ".content");
		// Fields set in the metadata by createTextFile win. Otherwise the params' columns give the
		// order of the values.
		String[] fields = m_metaData.m_fields == null ? m_fields : m_metaData.m_fields;
		try {
			for (String line : Helper.readTextFile(file.getPath()).split("\n")) {
				if (line.isEmpty())
					continue;
				// A limit of -1 keeps trailing empty values: "a b " gives a, b, "".
				String[] values = line.split(" ", -1);
				Properties row = new Properties();
				// Extra values are ignored, and missing ones leave their fields unset.
				for (int i = 0; i < fields.length && i < values.length; i++)
					row.setProperty(fields[i], Helper.URLDecode(values[i]));
				m_rows.add(row);
			}
		} catch (IOException e) {
			Helper.ERRORLOG("TextFileResult.objectInit", Helper.throwable2String(e));
		} finally {
			// Deleted even when reading failed, so the file is read only once.
			file.delete();
		}
		Comparator<Properties> order = null;
		for (String sort : m_metaData.m_sorts) {
			// Drops the a_/d_ prefix, so d_Name sorts by Name descending.
			String field = sort.substring(2);
			// A missing value sorts as "", before any text. Comparison is by text, so "10" sorts
			// before "9".
			Comparator<Properties> c = Comparator.comparing(row -> row.getProperty(field, ""));
			c = sort.startsWith("d_") ? c.reversed() : c;
			// Each later sort only breaks ties left by the earlier ones.
			order = order == null ? c : order.thenComparing(c);
		}
		// List.sort is stable, so rows equal in all sorts keep their file order.
		if (order != null)
			m_rows.sort(order);
	}

	/**
	 * Writes the result file and sets the metadata.
	 * @return false when there is no result
	 */
	protected abstract boolean createTextFile();

	/** @return the fields identifying a row */
	public abstract String[] getIDFields();
}
