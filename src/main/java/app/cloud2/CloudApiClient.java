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

import n9.a0_2;
import n9.b0_2;
import n9.w_2;
import n9.x_2;
import n9.z_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide client that holds one server URL, one set of Basic credentials and the selected
 * project. Every request method first requires isConnected().
 */
public class CloudApiClient {

  private static volatile CloudApiClient instance;
  /**
   * Static and assigned only in getInstance. An instance made with the constructor directly leaves
   * it null until getInstance has run.
   */
  private static volatile HttpClientFactory clientFactory;

  private static final w_2 jsonMediaType = w_2.f("application/json; charset=utf-8");
  private static final w_2 octetMediaType = w_2.f("application/octet-stream; charset=utf-8");

  private String baseUrl;
  private String credentials;
  private boolean usingDefaultServer;

  private Project currentProject;
  private List<Project> projects;

  /**
   * baseUrl and credentials are stored before the check request is sent. They stay set when that
   * request fails, and isConnected() then reports true.
   */
  private void authenticate(String gcloudUrl, String name, String pass1) throws FileSystemException,
          KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    baseUrl = gcloudUrl;
    // Exact string match, trailing slash included. Any other URL, even one differing only in case
    // or slash, uses the system-trust client. baseUrl must end with "/" because resource paths are
    // appended to it directly.
    usingDefaultServer = gcloudUrl.equals("https://api.cloud.example/v1/");
    credentials = clientFactory.basicCredentials(name, pass1);

    // Every request builds a new client from clientFactory; no client is reused between calls.
    x_2 client = clientFactory.createClient(usingDefaultServer);

    z_2 request = new z_2.a_2()
        .r(baseUrl)
        .a("Authorization", "Basic " + credentials)
        .b();

    try {
      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }
    } catch (IOException e) {
      throw wrapError(e, "Input/Output Authorization error");
    }

  }

  private void addContentDisposition(z_2.a_2 builder, String fileName) throws UnsupportedEncodingException {
    // URLEncoder uses form encoding, so a space becomes "+": "my file.txt" is sent as
    // "my+file.txt".
    builder.a("Content-Disposition", "attachment; filename=\""
        + URLEncoder.encode(fileName, "utf-8") + "\"");
  }

  private void addJsonContentType(z_2.a_2 builder) {
    builder.a("Content-type", "application/json");
  }

  private void addOctetStreamContentType(z_2.a_2 builder) {
    builder.a("Content-type", "application/octet-stream");
  }

  private void addGzipEncoding(z_2.a_2 builder) {
    builder.a("Content-Encoding", "gzip");
  }

  /**
   * currentProject is null until connect finishes or setCurrentProject is called, and reading its
   * id then throws NullPointerException.
   */
  private void addProjectIdHeader(z_2.a_2 builder) {
    builder.a("X-Project-id", currentProject.id);
  }

  private void addAuthorizationHeader(z_2.a_2 builder) {
    builder.a("Authorization", "Basic " + credentials);
  }

  private void ensureConnected() throws FileSystemException {
    if (!isConnected()) {
      throw new FileSystemException("No connection to cloud!");
    }
  }

  /**
   * Both statics are set together under the class lock, so a caller of getInstance always finds
   * clientFactory set as well.
   */
  public static synchronized CloudApiClient getInstance() {
    if (instance == null) {
      instance = new CloudApiClient();
      clientFactory = new HttpClientFactory();
    }
    return instance;
  }

  private List<Project> fetchProjects() throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    x_2 client = clientFactory.createClient(usingDefaultServer);

    String url = baseUrl + "projects";

    z_2.a_2 builder = new z_2.a_2().r(url);
    addAuthorizationHeader(builder);
    z_2 request = builder.b();

    try {
      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      JSONArray jsonArray = new JSONArray(response.a().i());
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
   * The exception's own message takes precedence. defaultMessage is used only when e or its
   * message is null.
   */
  private FileSystemException wrapError(Exception e, String defaultMessage) {
    String message = defaultMessage;
    if (e != null && e.getMessage() != null) {
      message = e.getMessage();
    }
    return new FileSystemException(message);
  }

  /**
   * The response message is appended in parentheses only when it is non-empty.
   */
  private FileSystemException serverError(b0_2 response) {
    String message = response.w();

    if (!TextUtils.isEmpty(message)) {
      return new FileSystemException("Internal server error (" + message + ")!");
    }
    return new FileSystemException("Internal server error!");
  }

  public void connect(String gcloudUrl, String name, String pass1) throws FileSystemException,
          KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    // Order matters: fetchProjects needs the baseUrl and credentials that authenticate stores.
    authenticate(gcloudUrl, name, pass1);

    projects = fetchProjects();
    // The first project becomes current. An empty project list throws IndexOutOfBoundsException,
    // after the credentials have already been stored.
    currentProject = projects.get(0);
  }

  public CloudItem createCollection(String collectionName, String parentId)
          throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    x_2 client = clientFactory.createClient(usingDefaultServer);

    String url = baseUrl + "collections";

    z_2.a_2 builder = new z_2.a_2().r(url);
    addAuthorizationHeader(builder);
    addProjectIdHeader(builder);
    addJsonContentType(builder);

    JSONObject collectionJson;
    try {
      collectionJson = new JSONObject();
      // putOpt skips a null name, so the body may carry no name at all.
      collectionJson.putOpt("name", collectionName);
      // Without a parent id the field is left out rather than sent empty.
      if (!Strings.isEmpty(parentId)) {
        collectionJson.put("parentId", parentId);
      }
    } catch (JSONException e) {
      throw new FileSystemException("No valid name or collection error");
    }

    try {
      a0_2 body = a0_2.c(jsonMediaType, collectionJson.toString());

      z_2 request = builder
              .l(body)
              .b();

      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      return CloudItem.fromCollectionJson(new JSONObject(response.a().i()));

    } catch (JSONException e) {
      throw new FileSystemException("Generate collection's model error");
    } catch (IOException e) {
      throw wrapError(e, "Input/Output create collection error");
    }
  }

  public CloudItem createFile(String fileName, String parentId, byte[] data) throws
          FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      x_2 client = clientFactory.createClient(usingDefaultServer);

      StringBuilder urlBuilder = new StringBuilder();
      urlBuilder.append(baseUrl);
      urlBuilder.append("files");
      urlBuilder.append("?collectionId=");
      // A null or empty parent id is sent as the literal text "null".
      urlBuilder.append(Strings.isEmpty(parentId) ? "null" : parentId);
      urlBuilder.append("&mode=rename");

      z_2.a_2 builder = new z_2.a_2().r(urlBuilder.toString());
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      // The gzip header is set, but data is sent exactly as passed in; no compression happens
      // here.
      addGzipEncoding(builder);
      addOctetStreamContentType(builder);
      addContentDisposition(builder, fileName);

      a0_2 body = a0_2.d(octetMediaType, data);
      z_2 request = builder
              .l(body)
              .b();

      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      return CloudItem.fromFileJson(new JSONObject(response.a().i()));
    } catch (IOException e) {
      throw wrapError(e, "Input/Output create file error");
    } catch (JSONException e) {
      throw new FileSystemException("Generate file's model error");
    }
  }

  /**
   * Returns true on success. Every failure throws, so false is never returned.
   */
  public boolean deleteCollection(String id) throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      x_2 client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "collections/" + id;

      z_2.a_2 builder = new z_2.a_2().r(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);

      z_2 request = builder
              .c()
              .b();

      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      return true;
    } catch (IOException e) {
      throw wrapError(e, "Input/Output delete collection error");
    }
  }

  public boolean deleteFile(String id) throws FileSystemException {
    ensureConnected();
    try {
      x_2 client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "files/" + id;

      z_2.a_2 builder = new z_2.a_2().r(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);

      z_2 request = builder
          .c()
          .b();

      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      return true;
    } catch (Exception e) {
      throw wrapError(e, "Input/Output delete file error");
    }
  }

  /**
   * Only baseUrl and credentials are cleared, and isConnected() becomes false. The project list,
   * current project and default-server flag keep their values.
   */
  public void clearCredentials() {
    baseUrl = null;
    credentials = null;
  }

  /**
   * SneakyThrows lets the checked exceptions from ensureConnected and createClient escape without
   * being declared.
   */
  @SneakyThrows
  public List<CloudItem> listCollections(String parentId) {
    ensureConnected();
    x_2 client = clientFactory.createClient(usingDefaultServer);

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(baseUrl);
    urlBuilder.append("collections");
    if (!Strings.isEmpty(parentId)) {
      urlBuilder.append("?parentId=");
      urlBuilder.append(parentId);
    }

    z_2.a_2 builder = new z_2.a_2().r(urlBuilder.toString());
    addAuthorizationHeader(builder);
    addProjectIdHeader(builder);

    z_2 request = builder.b();

    try {
      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      JSONArray jsonArray = new JSONArray(response.a().i());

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
    ensureConnected();
    try {
      x_2 client = clientFactory.createClient(usingDefaultServer);

      // Any type other than File is looked up as a collection.
      String url = baseUrl + (type == CloudItem.ItemType.File ? "files/" : "collections/") + id;

      z_2.a_2 builder = new z_2.a_2().r(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);

      z_2 request = builder
          .f()
          .b();

      b0_2 response = client.w(request).k();

      // A failed status returns null instead of throwing. Transport and parse failures still
      // throw, wrapped by wrapError.
      if (response.v()) {
        JSONObject item = new JSONObject(response.a().i());

        return type == CloudItem.ItemType.File
               ? CloudItem.fromFileJson(item)
               : CloudItem.fromCollectionJson(item);
      } else {
        return null;
      }
    } catch (Exception e) {
      throw wrapError(e, "Input/Output delete file error");
    }
  }

  public byte[] downloadFileData(String fileId) throws FileSystemException, KeyManagementException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      x_2 client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "files/" + fileId + "/data";

      z_2.a_2 builder = new z_2.a_2().r(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      addGzipEncoding(builder);
      addOctetStreamContentType(builder);
      z_2 request = builder
              .f()
              .b();

      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      return response.a().a();
    } catch (IOException e) {
      throw wrapError(e, "Input/Output file's data error");
    }
  }

  @SneakyThrows
  public List<CloudItem> listFiles(String collectionId) {
    ensureConnected();
    x_2 client = clientFactory.createClient(usingDefaultServer);

    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append(baseUrl);
    urlBuilder.append("files");
    urlBuilder.append("?collectionId=");
    // A null or empty collectionId is sent as the literal text "null".
    urlBuilder.append(Strings.isEmpty(collectionId) ? "null" : collectionId);
    urlBuilder.append("&pageSize=all");

    z_2.a_2 builder = new z_2.a_2().r(urlBuilder.toString());
    addAuthorizationHeader(builder);
    addProjectIdHeader(builder);

    z_2 request = builder.b();

    try {
      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      JSONArray jsonArray = new JSONArray(response.a().i());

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
   * Checks only the locally stored values; no request is made, so the server may still reject
   * them.
   */
  public boolean isConnected() {
    return baseUrl != null && credentials != null;
  }

  /**
   * Returns true on success. Every failure throws, so false is never returned.
   */
  public boolean renameCollection(String newName, String id) throws FileSystemException, KeyManagementException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      x_2 client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "collections/" + id;

      z_2.a_2 builder = new z_2.a_2().r(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      addJsonContentType(builder);

      JSONObject jsonName = new JSONObject();
      jsonName.putOpt("name", newName);

      a0_2 body = a0_2.c(jsonMediaType, jsonName.toString());
      z_2 request = builder
              .k(body)
              .b();

      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      return true;
    } catch (JSONException e) {
      throw new FileSystemException("Generate new file's name error");
    } catch (IOException e) {
      throw wrapError(e, "Input/Output rename collection error");
    }
  }

  public boolean renameFile(String newName, String id) throws FileSystemException, KeyManagementException,
          KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
    ensureConnected();
    try {
      x_2 client = clientFactory.createClient(usingDefaultServer);

      String url = baseUrl + "files/" + id;

      z_2.a_2 builder = new z_2.a_2().r(url);
      addAuthorizationHeader(builder);
      addProjectIdHeader(builder);
      addJsonContentType(builder);

      JSONObject jsonName = new JSONObject();
      jsonName.putOpt("name", newName);

      a0_2 body = a0_2.c(jsonMediaType, jsonName.toString());
      z_2 request = builder
              .k(body)
              .b();

      b0_2 response = client.w(request).k();

      if (!response.v()) {
        throw serverError(response);
      }

      return true;
    } catch (IOException e) {
      throw wrapError(e, "Input/Output rename file error");
    } catch (JSONException e) {
      throw new FileSystemException("No valid name error");
    }
  }

  public void setCurrentProject(Project currentProject) {
    this.currentProject = currentProject;
  }
}
