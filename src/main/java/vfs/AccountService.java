/*
 * Describes a remote account backend: login with credentials, logout, an observable login state,
 * and a NodeProvider for browsing its files. It also keeps a list of project accounts, one of
 * which is the current account.
 */
package vfs;

import android.util.Pair;

import androidx.documentfile.provider.DocumentFile;
import androidx.lifecycle.LiveData;

import java.util.List;

import model.Project;

public interface AccountService {
	
	public enum LoginState {
		LoginIn,
		LogOut,
		LoginInProgress;
		
		/**
		 * Each enum constant is a single shared instance, so the token is held on that constant
		 * for every holder of it. setToken("x") followed by takeToken() returns "x"; a second
		 * takeToken() returns null until setToken is called again.
		 */
		private String token;
		private boolean tokenPending = false;
		
		public String takeToken() {
			if (tokenPending) {
				tokenPending = false;
				return token;
			} else
				return null;
		}
		
		public void setToken(String token) {
			tokenPending = true;
			this.token = token;
		}
	}
	
	String getName();
	
	/**
	 * @param url Адрес куда нужно зайти
	 * @param loginPassword Пароль заходящего
	 * @return Возвращает результат залогинивания
	 */
	LoginResult login(String url, Pair<String, String> loginPassword, boolean autoLogin);
	
	boolean isLoggedIn();
	
	void logout();
	
	NodeProvider getNodeProvider();
	
	LiveData<LoginState> getState();
	
	void setRootFolder(DocumentFile rootFolder);
	
	/**
	 * @return текущие созданные аккаунты
	 */
	List<Project> getAccounts();
	
	void setAccount(Project account);
	
	Project getAccount();
	
}
