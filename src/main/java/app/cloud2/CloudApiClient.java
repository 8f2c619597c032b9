/*
 * Talks to a cloud storage REST service over HTTP through OkHttp, mapping its projects,
 * collections and files onto model objects and reporting every failure as a FileSystemException.
 * connect must run first: it sends a Basic-auth request to the server URL, fetches the project
 * list and selects the first project. All later calls read the shared baseUrl, credentials,
 * usingDefaultServer and currentProject fields to build their URLs and headers. Each call builds a
 * fresh client from the static factory, runs one synchronous request, and either parses the JSON
 * response or turns a non-2xx status into an error through serverError.
 */
package app.cloud2;

import android.text.TextUtils;

import model.CloudItem;
import model.Project;
import util.Strings;
import vfs.FileSystemException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudApiClient {

  /**
   * Lazily created singleton, assigned together with clientFactory inside the synchronized
   * getInstance.
   */
  private static volatile CloudApiClient instance;
  /**
   * Only assigned in getInstance, so an instance created any other way has no factory and fails on
   * its first request.
   */
  private static volatile HttpClientFactory clientFactory;

  private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
  private static final MediaType octetMediaType = MediaType.get("application/octet-stream; charset=utf-8");

  private String baseUrl;
  /**
   * Base64 "name:password" pair sent as the Basic Authorization value on every request.
   */
  private String credentials;
  /**
   * Chooses which client createClient builds; true only when the server URL equals the built-in
   * default URL exactly.
   */
  private boolean usingDefaultServer;

  /**
   * Supplies the X-Project-id header for every call except authentication and the project listing,
   * so it must be set before those calls.
   */
  private Project currentProject;
  private List<Project> projects;

  /**
   * Stores the server, credentials and client mode, then sends a GET to the server root to check
   * the credentials; a non-2xx status or I/O failure ends as a FileSystemException.
   */
  private void authenticate(String serverUrl, String name, String password) throws FileSystemException,
          KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    baseUrl = serverUrl;
    // Exact string match, so a trailing-slash or case difference selects the system-trust client
    // instead.
    usingDefaultServer = serverUrl.equals("https://api.cloud.example/v1/");
    credentials = clientFactory.basicCredentials(name, password);

    OkHttpClient client = clientFactory.createClient(usingDefaultServer);

    Request request = new Request.Builder()
        .url(baseUrl)
        .addHeader("Authorization", "Basic " + credentials)
        .build();

    try {
      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }
      // Closed here because the body is never read; error paths close it in serverError.
      response.close();
    } catch (IOException e) {
      throw wrapError(e, "Input/Output Authorization error");
    }

  }

  /**
   * The name is URL-encoded before quoting, so "my file.txt" is sent as filename="my+file.txt".
   */
  private void addContentDisposition(Request.Builder builder, String fileName) throws UnsupportedEncodingException {
    builder.addHeader("Content-Disposition", "attachment; filename=\""
        + URLEncoder.encode(fileName, "utf-8") + "\"");
  }

  private void addJsonContentType(Request.Builder builder) {
    builder.addHeader("Content-type", "application/json");
  }

  private void addOctetStreamContentType(Request.Builder builder) {
    builder.addHeader("Content-type", "application/octet-stream");
  }

  private void addGzipEncoding(Request.Builder builder) {
    builder.addHeader("Content-Encoding", "gzip");
  }

  private void addProjectIdHeader(Request.Builder builder) {
    builder.addHeader("X-Project-id", currentProject.id);
  }

  private void addAuthorizationHeader(Request.Builder builder) {
    builder.addHeader("Authorization", "Basic " + credentials);
  }

  /**
   * Called before each request so a cleared or never-set baseUrl or credentials gives a clear
   * error instead of a malformed URL.
   */
  private void ensureConnected() throws FileSystemException {
    if (!isConnected()) {
      throw new FileSystemException("No connection to cloud!");
    }
  }

  public static synchronized CloudApiClient getInstance() {
    if (instance == null) {
      instance = new CloudApiClient();
      clientFactory = new HttpClientFactory();
    }
    return instance;
  }

  /**
   * Lists the projects visible to the credentials; this request carries no project header because
   * no project is chosen yet.
   */
  private List<Project> fetchProjects() throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    OkHttpClient client = clientFactory.createClient(usingDefaultServer);

    String url = baseUrl + "projects";

    Request.Builder builder = new Request.Builder().url(url);
    addAuthorizationHeader(builder);
    Request request = builder.build();

    try {
      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }

      // string() reads the whole body and closes the response.
      JSONArray jsonArray = new JSONArray(response.body().string());
      List<Project> projects = new ArrayList<>();

      for (int i = 0; i < jsonArray.length(); i++) {
        projects.add(new Project(jsonArray.getJSONObject(i)));
      }

      return projects;
    } catch (JSONException e) {
      throw new FileSystemException("Generate project's models error");
    } catch (IOException e) {
      throw wrapError(e, "Input/Output get projects error");
    }
  }

  /**
   * Prefers the exception's own message, e.g. a timeout's "timeout", and falls back to the given
   * text only when there is none.
   */
  private FileSystemException wrapError(Exception e, String defaultMessage) {
    String message = defaultMessage;
    if (e != null && e.getMessage() != null) {
      message = e.getMessage();
    }
    return new FileSystemException(message);
  }

  /**
   * The response message is appended in parentheses only when it is non-empty. The response is
   * closed.
   */
  private FileSystemException serverError(Response response) {
    String message = response.message();
    response.close();

    if (!TextUtils.isEmpty(message)) {
      return new FileSystemException("Internal server error (" + message + ")!");
    }
    return new FileSystemException("Internal server error!");
  }

  /**
   * Authenticates and then loads projects; any failure in either step propagates and
   * currentProject is left unchanged.
   */
  public void connect(String serverUrl, String name, String password) throws FileSystemException,
          KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    authenticate(serverUrl, name, password);

    projects = fetchProjects();
    // The first returned project becomes current; an empty list makes get(0) throw
    // IndexOutOfBoundsException.
    currentProject = projects.get(0);
  }

  /**
   * POSTs a JSON body with the name and, when given, the parent id, then parses the created
   * collection from the response.
   */
  public CloudItem createCollection(String collectionName, String parentId)
          throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    OkHttpClient client = clientFactory.createClient(usingDefaultServer);

    String url = baseUrl + "collections";

    Request.Builder builder = new Request.Builder().url(url);
    addAuthorizationHeader(builder);
    addProjectIdHeader(builder);
    addJsonContentType(builder);

    JSONObject collectionJson;
    try {
      collectionJson = new JSONObject();
      // putOpt skips a null name, so the body may carry no name key at all.
      collectionJson.putOpt("name", collectionName);
      // An empty or null parentId leaves out the key, creating the collection at the top level.
      if (!Strings.isEmpty(parentId)) {
        collectionJson.put("parentId", parentId);
      }
    } catch (JSONException e) {
      throw new FileSystemException("No valid name or collection error");
    }

    try {
      RequestBody body = RequestBody.create(jsonMediaType, collectionJson.toString());

      Request request = builder
              .post(body)
              .build();

      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }

      return CloudItem.fromCollectionJson(new JSONObject(response.body().string()));

    } catch (JSONException e) {
      throw new FileSystemException("Generate collection's model error");
    } catch (IOException e) {
      throw wrapError(e, "Input/Output create collection error");
    }
  }

  /**
   * Uploads raw bytes as the request body, with the target collection and rename mode in the query
   * string and the file name in Content-Disposition.
   */
  public CloudItem createFile(String fileName, String parentId, byte[] data) throws
          FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      OkHttpClient client = clientFactory.createClient(usingDefaultServer);

      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append(baseUrl);
      urlBuilder.append("files");
      urlBuilder.append("?collectionId=");
      // A missing parent is sent as the literal text "null", e.g.
      // "files?collectionId=null&mode=rename".
      urlBuilder.append(Strings.isEmpty(parentId) ? "null" : parentId);
      urlBuilder.append("&mode=rename");

      Request.Builder builder = new Request.Builder().url(urlBuilder.toString());
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      addGzipEncoding(builder);
      addOctetStreamContentType(builder);
      addContentDisposition(builder, fileName);

      RequestBody body = RequestBody.create(octetMediaType, data);
      Request request = builder
              .post(body)
              .build();

      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }

      return CloudItem.fromFileJson(new JSONObject(response.body().string()));
    } catch (IOException e) {
      throw wrapError(e, "Input/Output create file error");
    } catch (JSONException e) {
      throw new FileSystemException("Generate file's model error");
    }
  }

  /**
   * Returns true on success; failures never return false but throw instead.
   */
  public boolean deleteCollection(String id) throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      OkHttpClient client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "collections/" + id;

      Request.Builder builder = new Request.Builder().url(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);

      Request request = builder
              .delete()
              .build();

      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }
      response.close();

      return true;
    } catch (IOException e) {
      throw wrapError(e, "Input/Output delete collection error");
    }
  }

  /**
   * Unlike the other calls it catches every Exception, so factory errors and serverError results
   * are all rethrown through wrapError, keeping their messages.
   */
  public boolean deleteFile(String id) throws FileSystemException {
    ensureConnected();
    try {
      OkHttpClient client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "files/" + id;

      Request.Builder builder = new Request.Builder().url(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);

      Request request = builder
          .delete()
          .build();

      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }
      response.close();

      return true;
    } catch (Exception e) {
      throw wrapError(e, "Input/Output delete file error");
    }
  }

  /**
   * Nulls only the URL and credentials, which makes isConnected false; the project list and
   * current project stay in place.
   */
  public void clearCredentials() {
    baseUrl = null;
    credentials = null;
  }

  /**
   * Lets the checked security exceptions from createClient propagate without being declared.
   */
  @SneakyThrows
  public List<CloudItem> listCollections(String parentId) {
    ensureConnected();
    OkHttpClient client = clientFactory.createClient(usingDefaultServer);

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(baseUrl);
    urlBuilder.append("collections");
    // Without a parent id no filter is sent, so the server decides which collections are returned.
    if (!Strings.isEmpty(parentId)) {
      urlBuilder.append("?parentId=");
      urlBuilder.append(parentId);
    }

    Request.Builder builder = new Request.Builder().url(urlBuilder.toString());
    addAuthorizationHeader(builder);
    addProjectIdHeader(builder);

    Request request = builder.build();

    try {
      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }

      JSONArray jsonArray = new JSONArray(response.body().string());

      List<CloudItem> collections = new ArrayList<>();

      for (int i = 0; i < jsonArray.length(); i++) {
        collections.add(CloudItem.fromCollectionJson(jsonArray.getJSONObject(i)));
      }

      return collections;

    } catch (JSONException e) {
      throw new FileSystemException("Generate collection's models error");
    } catch (IOException e) {
      throw wrapError(e, "Input/Output get collections error");
    }
  }

  /**
   * Returns the cloud item with the given id, or null if the request does not succeed.
   */
  public CloudItem getItem(String id, CloudItem.ItemType type) throws FileSystemException {
    // Runs outside the try, so a missing connection is thrown directly rather than through
    // wrapError.
    ensureConnected();
    try {
      OkHttpClient client = clientFactory.createClient(usingDefaultServer);

      // The item type picks both the endpoint and, below, the JSON mapper, e.g. File with id "42"
      // gives baseUrl + "files/42".
      String url = baseUrl + (type == CloudItem.ItemType.File ? "files/" : "collections/") + id;

      Request.Builder builder = new Request.Builder().url(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);

      Request request = builder
          .get()
          .build();

      Response response = client.newCall(request).execute();

      if (response.isSuccessful()) {
        JSONObject item = new JSONObject(response.body().string());

        return type == CloudItem.ItemType.File
               ? CloudItem.fromFileJson(item)
               : CloudItem.fromCollectionJson(item);
      } else {
        // Any non-2xx status, including a missing item, gives null instead of an error.
        return null;
      }
    } catch (Exception e) {
      throw wrapError(e, "Input/Output delete file error");
    }
  }

  /**
   * Fetches the file content from the "/data" sub-resource and returns the whole body in memory.
   */
  public byte[] downloadFileData(String fileId) throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      OkHttpClient client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "files/" + fileId + "/data";

      Request.Builder builder = new Request.Builder().url(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      addGzipEncoding(builder);
      addOctetStreamContentType(builder);
      Request request = builder
              .get()
              .build();

      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }

      // bytes() buffers the entire body and closes the response.
      return response.body().bytes();
    } catch (IOException e) {
      throw wrapError(e, "Input/Output file's data error");
    }
  }

  /**
   * Same undeclared checked exceptions as listCollections.
   */
  @SneakyThrows
  public List<CloudItem> listFiles(String collectionId) {
    ensureConnected();
    OkHttpClient client = clientFactory.createClient(usingDefaultServer);

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(baseUrl);
    urlBuilder.append("files");
    urlBuilder.append("?collectionId=");
    urlBuilder.append(Strings.isEmpty(collectionId) ? "null" : collectionId);
    // Asks for every file at once instead of a paged result.
    urlBuilder.append("&pageSize=all");

    Request.Builder builder = new Request.Builder().url(urlBuilder.toString());
    addAuthorizationHeader(builder);
    addProjectIdHeader(builder);

    Request request = builder.build();

    try {
      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }

      JSONArray jsonArray = new JSONArray(response.body().string());

      List<CloudItem> files = new ArrayList<>();
      for (int i = 0; i < jsonArray.length(); i++) {
        files.add(CloudItem.fromFileJson(jsonArray.getJSONObject(i)));
      }

      return files;

    } catch (JSONException e) {
      throw new FileSystemException("Generate file's models error");
    } catch (IOException e) {
      throw wrapError(e, "Input/Output get files in collection error");
    }
  }

  public Project getCurrentProject() {
    return currentProject;
  }

  public List<Project> getProjects() {
    return projects;
  }

  /**
   * Depends only on URL and credentials, so it turns true as soon as authenticate assigns them,
   * before the server has replied.
   */
  public boolean isConnected() {
    return baseUrl != null && credentials != null;
  }

  /**
   * Sends a PATCH with only the new name; the id selects the collection.
   */
  public boolean renameCollection(String newName, String id) throws FileSystemException, KeyManagementException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      OkHttpClient client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "collections/" + id;

      Request.Builder builder = new Request.Builder().url(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      addJsonContentType(builder);

      JSONObject jsonName = new JSONObject();
      jsonName.putOpt("name", newName);

      RequestBody body = RequestBody.create(jsonMediaType, jsonName.toString());
      Request request = builder
              .patch(body)
              .build();

      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }
      response.close();

      return true;
    } catch (JSONException e) {
      throw new FileSystemException("Generate new file's name error");
    } catch (IOException e) {
      throw wrapError(e, "Input/Output rename collection error");
    }
  }

  /**
   * Same PATCH body as renameCollection, aimed at the files endpoint.
   */
  public boolean renameFile(String newName, String id) throws FileSystemException, KeyManagementException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      OkHttpClient client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "files/" + id;

      Request.Builder builder = new Request.Builder().url(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      addJsonContentType(builder);

      JSONObject jsonName = new JSONObject();
      jsonName.putOpt("name", newName);

      RequestBody body = RequestBody.create(jsonMediaType, jsonName.toString());
      Request request = builder
              .patch(body)
              .build();

      Response response = client.newCall(request).execute();

      if (!response.isSuccessful()) {
        throw serverError(response);
      }
      response.close();

      return true;
    } catch (IOException e) {
      throw wrapError(e, "Input/Output rename file error");
    } catch (JSONException e) {
      throw new FileSystemException("No valid name error");
    }
  }

  /**
   * Later requests send this project's id; no check is made that it belongs to the fetched list.
   */
  public void setCurrentProject(Project currentProject) {
    this.currentProject = currentProject;
  }
}
