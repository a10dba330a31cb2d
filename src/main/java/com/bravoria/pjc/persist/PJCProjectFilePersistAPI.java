/*
 * Stores projects, user-to-project links and named counters as lines in three text files, where
 * every field of a line ends with ";" and lines end with "\n". Each public method wraps a static
 * helper that opens its file with RandomAccessFile, reads the whole content into a String and
 * splits it into lines with StringTokenizer. For an edit, the helper rewrites the changed buffer
 * from offset 0 and then sets the file length. Helpers log a failure and rethrow it, and the
 * public methods turn it into DeleteException, InsertException or SelectException. Each call opens
 * and closes its own file, so no state is kept between calls.
 */
package com.bravoria.pjc.persist;

import com.bravoria.pjc.exception.DeleteException;
import com.bravoria.pjc.exception.InsertException;
import com.bravoria.pjc.exception.SelectException;
import com.bravoria.pjc.exception.UpdateException;

import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PJCProjectFilePersistAPI implements IPersistAPI {
	public static final String PROJECT_INFO_FILE = "D:\\jakarta-tomcat-4.0.2\\webapps\\websdk\\data\\projects.dat";
	public static final String PROJECT_USER_INFO_FILE = "D:\\jakarta-tomcat-4.0.2\\webapps\\websdk\\data\\userprojects.dat";
	public static final String SEQUENCE_FILE = "D:\\jakarta-tomcat-4.0.2\\webapps\\websdk\\data\\sequence.dat";
	/**
	 * Codes passed as selectAttribute to the select helpers; a code with no case in a helper's
	 * switch leaves the read content unfiltered.
	 */
	public static final int PROJECT_ID_ATTRIBUTE = 1;
	public static final int PROJECT_NAME_ATTRIBUTE = 2;
	public static final int MASTER_DB_ATTRIBUTE = 3;
	public static final int PROJECT_DESC_ATTRIBUTE = 4;
	public static final int NO_QUERY_ATTRIBUTE = 0;

	public PJCProjectFilePersistAPI() {

	}

	protected static String deleteFromProjectFile(String selectAttribute)
		throws Exception {
		System.out.println("deleteFromProjectFile(): Entering.");
		RandomAccessFile projectFile = null;
		String result = null;

		try {
			projectFile = new RandomAccessFile(PROJECT_INFO_FILE, "rw");
			// The length is cast to int so the whole file fits into one byte array and one String.
			int lLength = (int) projectFile.length();
			byte[] byteArr = new byte[lLength];

			projectFile.readFully(byteArr, 0, lLength);

			String str = new String(byteArr);
			System.out.println(str);
			StringBuffer buf = null;
			StringTokenizer st = new StringTokenizer(str, "\n");
			String line;

			while (st.hasMoreTokens()) {
				line = st.nextToken();

				// The trailing ";" stops id "2" from matching a line that starts "12;"; only the
				// first matching line is removed.
				if (line.startsWith(selectAttribute + ";")) {
					buf = new StringBuffer(str);
					int strNdx = str.indexOf(line);

					// Removes the line and the one character after it, its "\n"; e.g. in
					// "7;A;db;d;\n12;B;db;e;\n", id 12 gives strNdx 10 and delete(10, 21).
					buf.delete(strNdx, strNdx + line.length() + 1);
					result = line;

					// The whole shortened buffer is written from the start, and setLength then
					// drops the stale bytes left past its end.
					projectFile.seek(0);
					projectFile.write(buf.toString().getBytes());
					projectFile.setLength(buf.length());

					break;
				}
			}
		} catch (Exception e) {
			System.out
				.println("Exception occured while writing to the project file "
				+ e.getMessage());
			throw e;
		} finally {
			if (projectFile != null) {
				projectFile.close();
			}
		}
		// Checked after the file is closed; this not-found error skips the catch above, so it is
		// not logged here.
		if (result == null) {
			throw new DeleteException("Could not find the project to be deleted");
		}
		System.out.println("deleteFromProjectFile(): Leaving.");

		return result;
	}

	protected static void deleteFromUserProjectFile(
		String selectAttribute,
		String selectAttributeValue)
		throws Exception {
		System.out.println("deleteFromUserProjectFile(): Entering.");

		RandomAccessFile userProjectFile = null;

		try {
			userProjectFile = new RandomAccessFile(PROJECT_USER_INFO_FILE, "rw");

			int lLength = (int) userProjectFile.length();
			byte[] byteArr = new byte[lLength];

			userProjectFile.readFully(byteArr, 0, lLength);

			String str = new String(byteArr);
			StringTokenizer recordSt = new StringTokenizer(str, "\n");
			String record;

			search : while (recordSt.hasMoreTokens()) {
				record = recordSt.nextToken();

				// selectAttributeValue is the login and selectAttribute is the project id; only
				// the first record for the login is examined.
				if (record.startsWith(selectAttributeValue + ";")) {
					StringTokenizer projectSt =
						new StringTokenizer(record, ";");

						// So that you do not take the username attribute
						projectSt.nextToken();
					while (projectSt.hasMoreTokens()) {
						String nextProject = projectSt.nextToken();

						if (nextProject.equals(selectAttribute)) {
							StringBuffer buf = new StringBuffer(str);
							// Wrapping both strings in "\n" makes the match start at a line
							// boundary, so strNdx is the record's offset in str, not a hit inside
							// another line.
							int strNdx = ("\n" + str + "\n").indexOf("\n" + record + "\n");
							// projNdx points just past the ";" that comes before the project id;
							// e.g. in "bob;3;12;" with id "12", indexOf(";12;") is 5, so projNdx
							// is 6 and delete(6, 9) leaves "bob;3;".
							int projNdx = record.indexOf(";" + selectAttribute + ";") + 1;

							buf.delete(
								strNdx + projNdx,
								strNdx
									+ projNdx
									+ selectAttribute.length()
									+ 1);

							userProjectFile.seek(0);
							userProjectFile.write(buf.toString().getBytes());
							userProjectFile.setLength(buf.length());

							break search;
						}
					}

					// A login with no matching project leaves the file untouched and raises no
					// error.
					break search;
				}
			}
		} catch (Exception e) {
			System.out.println(
				"Exception occured while writing to the user project file " + e.getMessage());
			throw e;
		} finally {
			if (userProjectFile != null) {
				userProjectFile.close();
			}
		}
		System.out.println("deleteFromUserProjectFile(): Leaving.");
	}

	/**
	 * Method deleteProject.
	 * @param projectNumber
	 * @return BigDecimal
	 * @throws DeleteException
	 *
	 * See IPersistAPI class for conditions
	 * on deleteProject()
	 *
	 */
	public java.math.BigDecimal deleteProject(java.math.BigDecimal projectNumber)
		throws com.bravoria.pjc.exception.DeleteException {
		System.out.println("deleteProject(): Entering.");

		String project = null;

		try {
			// The id's String form must equal the stored text exactly, so new BigDecimal("7.0")
			// gives "7.0" and does not find a line "7;...".
			project = deleteFromProjectFile(projectNumber.toString());
		} catch (Exception e) {
			System.out.println(
				"Exception occured while deleting project " + e.getMessage());
			throw new DeleteException(e.getMessage());
		}
		System.out.println("deleteProject(): Leaving.");

		// Parses the id field of the removed line, so the returned value matches the stored text.
		return new BigDecimal(project.substring(0, project.indexOf(";")));
	}

	/**
	 * Method deleteUserProject.
	 * @param project_id
	 * @param login_id
	 * @throws com.bravoria.pjc.exception.InsertException
	 *
	 * See IPersistAPI class for conditions
	 * on deleteUserProject()
	 *
	 */
	public void deleteUserProject(String project_id, String login_id)
		throws InsertException {
		System.out.println("deleteUserProject(): Entering.");

		try {
			// The project id is passed first and the login second, matching the helper's parameter
			// order. A missing login or project changes nothing and raises no error.
			deleteFromUserProjectFile(project_id, login_id);
		} catch (Exception e) {
			System.out.println(
				"Exception occured while deleting user project " + e.getMessage());
			throw new DeleteException(e.getMessage());
		}
		System.out.println("deleteUserProject(): Leaving.");
	}

	/**
	 * Method getNextSequence.
	 * @param attribute
	 * @return String
	 * @throws com.bravoria.pjc.exception.SelectException
	 *
	 * See IPersistAPI class for conditions
	 * on getNextSequence()
	 *
	 */
	public String getNextSequence(String attribute) throws SelectException {
		System.out.println("getNextSequence(): Entering.");

		String value = null;

		try {
			// Returns the counter's current value, and the file keeps that value plus one; an
			// attribute with no line gives "" and leaves the file unchanged.
			value = writeToSequenceFile(attribute);
		} catch (Exception e) {
			System.out.println(
				"Exception occured while getting next sequence " + e.getMessage());
			throw new SelectException(
				"Exception occured while getting next sequence "
					+ e.getMessage());
		}

		System.out.println("getNextSequence(): Leaving.");

		return value;
	}

	/**
	 * Method insertProject.
	 * @param projectNumber
	 * @param project
	 * @return boolean
	 * @throws InsertException
	 *
	 * See IPersistAPI class for conditions
	 * on insertProject()
	 *
	 */
	public boolean insertProject(java.math.BigDecimal projectNumber, java.util.Map project)
		throws com.bravoria.pjc.exception.InsertException {
		System.out.println("insertProject(): Entering.");

		boolean ret = false;
		// Builds one line as id;name;master db;description; plus "\n". StringBuffer.append writes
		// a null map value as "null". Values must not contain ";" or "\n", because every reader
		// splits on them.
		StringBuffer projectStr = new StringBuffer("");
		projectStr.append(projectNumber);
		projectStr.append(";");
		projectStr.append(project.get("project_name"));
		projectStr.append(";");
		projectStr.append(project.get("master_db_id"));
		projectStr.append(";");
		projectStr.append(project.get("project_description"));
		projectStr.append(";");
		projectStr.append("\n");

		try {
			// The line is appended with no check for an existing id; lookups and deletes then act
			// on the first line with that id.
			writeToProjectFile(projectStr.toString());
			// Set only when the write succeeds; a failure throws, so the caller never sees false
			// from a failed write.
			ret = true;
		} catch (Exception e) {
			System.out.println(
				"Exception occured while inserting project " + e.getMessage());
			throw new InsertException(e.getMessage());
		}
		System.out.println("insertProject(): Leaving.");

		return ret;
	}

	/**
	 * Method insertUserProject.
	 * @param project_id
	 * @param login_id
	 * @return String
	 * @throws InsertException
	 *
	 * See IPersistAPI class for conditions
	 * on insertUserProject()
	 *
	 */
	public String insertUserProject(String project_id, String login_id)
		throws com.bravoria.pjc.exception.InsertException {
		System.out.println("insertUserProject(): Entering.");

		String userProjects = null;

		try {
			// Returns the login's updated record, or a new record ending in "\n" when the login
			// had none.
			userProjects = writeToUserProjectFile(project_id, login_id);
		} catch (Exception e) {
			System.out.println(
				"Exception occured while inserting project " + e.getMessage());
			throw new InsertException(e.getMessage());
		}
		System.out.println("insertUserProject(): Leaving.");

		return userProjects;
	}

	public static void main(String[] args) {

	}
	/**
	 * Method selectAllProjects.
	 * @return List
	 * @throws com.bravoria.pjc.exception.SelectException
	 *
	 */
	public List selectAllProjects() throws SelectException {
		System.out.println("selectAllProjects(): Entering.");

		List projectList = new ArrayList();

		try {
			// NO_QUERY_ATTRIBUTE returns the entire file, and an empty file gives "", which yields
			// an empty list.
			String projects = selectFromProjectFile(NO_QUERY_ATTRIBUTE, "");
			StringTokenizer recordSt = new StringTokenizer(projects, "\n");

			while (recordSt.hasMoreTokens()) {
				String record = recordSt.nextToken();
				// Each line must hold at least four fields; a shorter line makes nextToken throw,
				// and the error is rethrown as SelectException.
				StringTokenizer attributeSt = new StringTokenizer(record, ";");
				BigDecimal projectId = new BigDecimal(attributeSt.nextToken());
				String projectName = attributeSt.nextToken();
				String masterDBId = attributeSt.nextToken();
				String projectDesc = attributeSt.nextToken();
				Map projectArtifact = new HashMap();
				// PROJECTID is stored as a BigDecimal here, while the String lookup below stores
				// the caller's String.
				projectArtifact.put("PROJECTID", projectId);
				projectArtifact.put("project_name", projectName);
				projectArtifact.put("master_db_id", masterDBId);
				projectArtifact.put("project_description", projectDesc);
				projectList.add(projectArtifact);
			}
		} catch (Exception e) {
			System.out.println(
				"Exception occured while selecting projects " + e.getMessage());
			throw new SelectException(e.getMessage());
		}

		System.out.println("selectAllProjects(): Leaving.");

		return projectList;
	}

	/**
	 * Method selectAllProjects.
	 * @param projectIDs
	 * @return List
	 * @throws com.bravoria.pjc.exception.SelectException
	 *
	 * See IPersistAPI class for conditions
	 * on selectAllProjects(List projectIDs)
	 *
	 */
	public List selectAllProjects(List projectIDs) throws SelectException {
		System.out.println("selectAllProjects(): Entering.");
		System.out.println("selectAllProjects(): Leaving.");

		return null;
	}

	/**
	 * Method selectAllUserProjects.
	 * @return String
	 * @throws SelectException
	 *
	 * See IPersistAPI class for conditions
	 * on selectAllUserProjects()
	 *
	 */
	public String selectAllUserProjects() throws SelectException {
		System.out.println("selectAllUserProjects(): Entering.");

		String projects = null;

		try {
			// NO_QUERY_ATTRIBUTE makes the helper return the whole user-project file as one
			// string.
			projects = selectFromUserProjectFile(NO_QUERY_ATTRIBUTE, "");
		} catch (Exception e) {
			System.out.println(
				"Exception occured while selecting "
					+ "user projects "
					+ e.getMessage());
			throw new SelectException(e.getMessage());
		}
		System.out.println("selectAllUserProjects(): Leaving.");

		return projects;
	}

	static protected String selectFromProjectFile(
		int selectAttribute,
		String selectAttributeValue)
		throws Exception {
		System.out.println("selectFromProjectFile(): Entering.");

		RandomAccessFile projectFile = null;
		String str = null;

		try {
			projectFile = new RandomAccessFile(PROJECT_INFO_FILE, "r");
			int lLength = (int) projectFile.length();
			byte[] byteArr = new byte[lLength];

			projectFile.readFully(byteArr, 0, lLength);
			str = new String(byteArr);
			System.out.println(str);

			// An empty file skips every case, so even an id lookup returns "" and throws nothing
			// here; callers that tokenize it then fail on nextToken.
			if (str != null && !str.equals("")) {
				select : switch (selectAttribute) {
					case PROJECT_ID_ATTRIBUTE :
						StringTokenizer recordSt =
							new StringTokenizer(str, "\n");
						String record;
						String attribValue;

						while (recordSt.hasMoreTokens()) {
							record = recordSt.nextToken();
							// Every line needs a ";", because with none indexOf gives -1 and
							// substring throws.
							int recNdx = record.indexOf(";");
							attribValue = record.substring(0, recNdx);

							// An exact match on the text before the first ";" returns that line
							// alone, without its "\n".
							if (attribValue.equals(selectAttributeValue)) {
								str = record;

								break select;
							}
						}
						// Reached only when no line matches, because a match leaves the switch
						// through the labeled break.
						throw new SelectException("Could not find the project " + selectAttributeValue);

					case PROJECT_NAME_ATTRIBUTE :
						break;

					case NO_QUERY_ATTRIBUTE :
						break;

				}
			} else {
				System.out.println("No projects loaded yet");
			}

		} catch (Exception e) {
			System.out.println(
				"Exception occured while selecting"
					+ " from the project file "
					+ e.getMessage());
			throw e;
		} finally {
			if (projectFile != null) {
				projectFile.close();
			}
		}
		System.out.println("selectFromProjectFile(): Leaving.");

		return str;
	}

	static protected String selectFromUserProjectFile(int selectAttribute, String selectAttributeValue)
		throws Exception {
		System.out.println("selectFromUserProjectFile(): Entering.");
		RandomAccessFile userProjectFile = null;

		String str = null;

		try {
			userProjectFile =
				new RandomAccessFile(PROJECT_USER_INFO_FILE, "r");

			int lLength = (int) userProjectFile.length();
			byte[] byteArr = new byte[lLength];

			userProjectFile.readFully(byteArr, 0, lLength);
			str = new String(byteArr);
			System.out.println(str);

			// Unlike the project helper, this one has no empty-content check, and when no line
			// matches it returns the whole file instead of throwing.
			select : switch (selectAttribute) {
				case PROJECT_ID_ATTRIBUTE :
					StringTokenizer recordSt = new StringTokenizer(str, "\n");
					String record;
					String attribValue;

					while (recordSt.hasMoreTokens()) {
						record = recordSt.nextToken();
						int recNdx = record.indexOf(";");
						attribValue = record.substring(0, recNdx);

						if (attribValue.equals(selectAttributeValue)) {
							str = record;

							break select;
						}
					}
					break;

				// This case matches on the first field just as the id case does, using a
				// startsWith test with ";" instead of an exact substring compare.
				case PROJECT_NAME_ATTRIBUTE :
					StringTokenizer recordSt1 = new StringTokenizer(str, "\n");
					String tmpStr = null;

					while (recordSt1.hasMoreTokens()) {
						tmpStr = recordSt1.nextToken();
						if (tmpStr.startsWith(selectAttributeValue + ";")){
							str = tmpStr;
							break select;
						}
					}
					break;

				case NO_QUERY_ATTRIBUTE :
					break;
			}

		} catch (Exception e) {
			System.out.println(
				"Exception occured while selecting"
					+ " from the project file "
					+ e.getMessage());
			throw e;
		} finally {
			if (userProjectFile != null) {
				userProjectFile.close();
			}
		}
		System.out.println("selectFromUserProjectFile(): Leaving.");

		return str;
	}

	/**
	 * Method selectProjectById.
	 * @param projectNumber
	 * @return Map
	 * @throws SelectException
	 */
	public Map selectProjectById(String projectNumber)
		throws SelectException {
		System.out.println("selectProjectById(): Entering.");

		Map projectArtifact = null;

		try {
			String project = selectFromProjectFile(PROJECT_ID_ATTRIBUTE, projectNumber);
			StringTokenizer st = new StringTokenizer(project, ";");
			// Skips the id field, so the map keeps the caller's projectNumber in its original
			// type.
			st.nextToken();

			String projectName = st.nextToken();
			String masterDBId = st.nextToken();
			String projectDesc = st.nextToken();
			projectArtifact = new HashMap();
			projectArtifact.put("PROJECTID", projectNumber);
			projectArtifact.put("project_name", projectName);
			projectArtifact.put("project_description", projectDesc);
			projectArtifact.put("master_db_id", masterDBId);
		} catch (Exception e) {
			System.out.println(
				"Exception occured while selecting "
					+ "projects "
					+ e.getMessage());
			throw new SelectException(e.getMessage());
		}

		System.out.println("selectProjectById(): Leaving.");

		return projectArtifact;
	}

	/**
	 * Method selectProjectById.
	 * @param projectNumber
	 * @return Map
	 * @throws com.bravoria.pjc.exception.SelectException
	 *
	 * See IPersistAPI class for conditions
	 * on selectProjectById()
	 *
	 */
	public java.util.Map selectProjectById(java.math.BigDecimal projectNumber)
		throws com.bravoria.pjc.exception.SelectException {
		System.out.println("selectProjectById(): Entering.");

		Map projectArtifact = null;

		try {
			// The lookup compares text, so the id is found only when toString gives the stored
			// form.
			String project = selectFromProjectFile(PROJECT_ID_ATTRIBUTE, projectNumber.toString());
			StringTokenizer st = new StringTokenizer(project, ";");
			st.nextToken();

			String projectName = st.nextToken();
			String masterDBId = st.nextToken();
			String projectDesc = st.nextToken();
			projectArtifact = new HashMap();
			projectArtifact.put("PROJECTID", projectNumber);
			projectArtifact.put("project_name", projectName);
			projectArtifact.put("project_description", projectDesc);
			projectArtifact.put("master_db_id", masterDBId);
		} catch (Exception e) {
			System.out.println(
				"Exception occured while selecting"
					+ " projects "
					+ e.getMessage());
			throw new SelectException(e.getMessage());
		}

		System.out.println("selectProjectById(): Leaving.");

		return projectArtifact;
	}

	public String selectUserProjects(String login_id) throws SelectException {
		System.out.println("selectUserProjects(): Entering.");
		RandomAccessFile userProjectFile = null;

		String result = null;

		try {
			userProjectFile = new RandomAccessFile(PROJECT_USER_INFO_FILE, "r");

			int lLength = (int) userProjectFile.length();
			byte[] byteArr = new byte[lLength];

			userProjectFile.readFully(byteArr, 0, lLength);

			String str = new String(byteArr);
			StringTokenizer recordSt = new StringTokenizer(str, "\n");

			while (recordSt.hasMoreTokens()) {
				String record = recordSt.nextToken();

				// Returns the first record for the login, with its "\n" removed, or null when the
				// login has none.
				if (record.startsWith(login_id + ";")) {
					result = record;
					break;
				}
			}
		} catch (Exception e) {
			System.out.println(
				"Exception occured while writing to the user project file "
					+ e.getMessage());
			throw new SelectException(e.getMessage());
		} finally {
			if (userProjectFile != null) {
				// A failure while closing is ignored, so it cannot replace a result or an
				// exception already on its way out.
				try {
					userProjectFile.close();
				} catch (Exception e) {
				}
			}
		}
		System.out.println("selectUserProjects(): Leaving.");

		return result;
	}

	protected static void writeToProjectFile(String projectArtifact)
		throws Exception {
		System.out.println("writeToProjectFile(): Entering.");

		RandomAccessFile projectFile = null;

		try {
			projectFile = new RandomAccessFile(PROJECT_INFO_FILE, "rw");
			// Seeking to the length appends the new line after the existing content; mode "rw"
			// creates the file if it does not exist.
			projectFile.seek(projectFile.length());
			projectFile.write(projectArtifact.getBytes());
		} catch (Exception e) {
			System.out.println(
				"Exception occured while writing to "
					+ "the project file "
					+ e.getMessage());
			throw e;
		} finally {
			if (projectFile != null) {
				projectFile.close();
			}
		}
		System.out.println("writeToProjectFile(): Leaving.");
	}

	protected static String writeToSequenceFile(String attribute) throws Exception {
		System.out.println("writeToSequenceFile(): Entering.");

		RandomAccessFile sequenceFile = null;
		String retValue = "";

		try {
			sequenceFile = new RandomAccessFile(SEQUENCE_FILE, "rw");

			int lLength = (int) sequenceFile.length();
			byte[] byteArr = new byte[lLength];

			sequenceFile.readFully(byteArr, 0, lLength);

			String str = new String(byteArr);
			StringTokenizer recordSt = new StringTokenizer(str, "\n");
			String record;

			while (recordSt.hasMoreTokens()) {
				record = recordSt.nextToken();

				if (record.startsWith(attribute + ";")) {
					int strNdx = str.indexOf(record);
					int recNdx = record.indexOf(';');
					// Takes the text between the first ";" and the record's last character, its
					// trailing ";"; e.g. "proj;41;" gives substring(5, 7), which is "41".
					int value =
						Integer.parseInt(
							record.substring(
								recNdx + 1,
								record.length() - 1));
					retValue = String.valueOf(value);
					value++;
					StringBuffer buf = new StringBuffer(str);
					int n = record.length();
					// Replaces all of the record except its last ";" with the new value; for
					// "proj;41;", n is 8, so "proj;41" becomes "proj;42". When the digit count
					// grows, e.g. 99 to 100, the buffer grows by one and setLength keeps the file
					// in step.
					buf.replace(
						strNdx,
						strNdx + n - 1,
						attribute + ";" + value);
					sequenceFile.seek(0);
					sequenceFile.write(buf.toString().getBytes());
					sequenceFile.setLength(buf.length());

					break;
				}
			}
		} catch (Exception e) {
			System.out.println(
				"Exception occured while writing "
					+ "to the sequence file "
					+ e.getMessage());
			throw e;
		} finally {
			if (sequenceFile != null) {
				sequenceFile.close();
			}
		}
		System.out.println("writeToSequenceFile(): Leaving.");

		return retValue;
	}

	protected static String writeToUserProjectFile(String projectId, String login_id)
		throws Exception {
		System.out.println("writeToUserProjectFile(): Entering.");

		RandomAccessFile userProjectFile = null;
		String result = null;

		try {
			userProjectFile =
				new RandomAccessFile(PROJECT_USER_INFO_FILE, "rw");

			int lLength = (int) userProjectFile.length();
			boolean found = false;
			// The labeled block lets a found record exit both the loop and the block in one break.
			search : if (lLength > 0) {
				byte[] byteArr = new byte[lLength];
				userProjectFile.readFully(byteArr, 0, lLength);

				String str = new String(byteArr);
				StringTokenizer recordSt = new StringTokenizer(str, "\n");
				String record;

				while (recordSt.hasMoreTokens()) {
					record = recordSt.nextToken();

					if (record.startsWith(login_id + ";")) {
						// The "\n" wrapping gives the record's offset at a line boundary, as in
						// the delete helper.
						int strNdx = ("\n" + str + "\n").indexOf("\n" + record + "\n");
						StringBuffer buf = new StringBuffer(str);
						int n = record.length();
						// Inserts at the end of the record, before its "\n"; e.g. "ann;4;\n" with
						// project "9" becomes "ann;4;9;\n". The project id is added again even if
						// the record already holds it.
						buf.insert(strNdx + n, projectId + ";");

						// The updated record without its "\n"; in the example, substring(0, 8) is
						// "ann;4;9;".
						result =
							buf
							.toString()
							.substring(
								strNdx,
								strNdx + n + projectId.length() + 1);
						userProjectFile.seek(0);
						// The buffer only grows, so writing it from offset 0 covers every old byte
						// and no setLength is needed.
						userProjectFile.write(buf.toString().getBytes());

						found = true;

						break search;
					}
				}
			}

			if (!found) {
				result = login_id + ";" + projectId + ";\n";
				// After readFully, or with an empty file, the file pointer is at the end, so this
				// write appends the new record.
				userProjectFile.write(result.getBytes());
			}
		} catch (Exception e) {
			System.out.println(
				"Exception occured while writing to "
					+ "the user project file "
					+ e.getMessage());
			throw e;
		} finally {
			if (userProjectFile != null) {
				userProjectFile.close();
			}
		}
		System.out.println("writeToUserProjectFile(): Leaving.");

		return result;
	}

	/**
	 * Method updateProject.
	 * @param projectNumber
	 * @param project
	 * @return boolean
	 * @throws com.bravoria.pjc.exception.UpdateException
	 *
	 * See IPersistAPI class for conditions
	 * on updateProject()
	 *
	 */
	public boolean updateProject(java.math.BigDecimal projectNumber, java.util.Map project)
		throws com.bravoria.pjc.exception.UpdateException {
		System.out.println("updateProject(): Entering.");
		System.out.println("updateProject(): Leaving.");

		return false;
	}
}
