/*
 * Keeps users and profiles in memory, loads them from configuration or an XMap, authenticates by
 * username and password, and changes passwords. Profiles live in the static masterProfiles map,
 * which every instance and both nested classes share. Users and profiles point to other profiles
 * by name, and those names are resolved against that map, so a profile must already be there for a
 * reference to it to stick. Passwords are stored as salted PBKDF2 strings from hashPassword and
 * verified by checkPassword. toXMap and fromXMap flatten profile links into comma-separated name
 * lists and rebuild them from masterProfiles.
 */
package com.welmevio.impl.kernel;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.dramerio.framework.kernel.User;
import net.dramerio.framework.kernel.UserManagement;
import net.dramerio.framework.kernel.UserManagementAdmin;
import net.dramerio.framework.kernel.UserProfile;
import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.ClassFactoryManager;
import net.dramerio.util.ConfigurationHelper;
import net.dramerio.util.InitializableBase;
import net.dramerio.util.ObjectHelper;
import net.dramerio.util.StringUtil;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMLMarshallableUtil;
import net.dramerio.util.xmap.XMapManager;
import net.dramerio.util.xmap.XMapUtil;

public class AliasesUserManagement extends InitializableBase implements UserManagement, UserManagementAdmin, XMLMarshallable {
	private static final String ROOT_USER= "sysadmin";			   
	/**
	 * Needs at least one lowercase letter, one digit and one uppercase letter, with 8 to 40
	 * characters in total. For example "2123sdfG4" (9 characters) matches, while "password" fails
	 * because it has no digit and no uppercase letter.
	 */
	private static final String PASSWORD_PATTERN = "((?=.*[a-z])(?=.*\\d)(?=.*[A-Z]).{8,40})";
	private static final String HASH_PREFIX= "{PBKDF2}";
	private static final SecureRandom RANDOM= new SecureRandom();
	/**
	 * Keyed by username; getUserForUserId and getUserForUsername both read this map, because a
	 * user's id is its username.
	 */
	private Map<String, AliasesUser> users= new HashMap<>();
	private Pattern passPattern;
	/**
	 * Static, so every instance adds to one shared map. A later put under the same name replaces
	 * the earlier profile here, but fromXMap keeps an entry that already exists.
	 */
	protected static Map<String,AliasesUserProfile> masterProfiles= new  HashMap<>();
	
	@Override
	public void  onInit(){
		super.onInit();
		ConfigurationHelper ch= getConfigurationHelper();
		
		// The profiles loop runs before the users loop because user profile names are looked up in
		// masterProfiles.
		List<Map> l=  ch.getList(new String[]{"profiles","xprofiles","yprofiles","zprofiles"}, new String[]{"profile","xprofile","yprofile","zprofile"});
		if (l!= null){
			for (Map m : l){
				// The factory builds the object from the entry map; an entry that yields a
				// non-profile object makes the cast throw ClassCastException.
				AliasesUserProfile u= (AliasesUserProfile) ClassFactoryManager.getGlobal().getInstance(m);
				masterProfiles.put(u.getName(), u);
			}
		}
		
		l=  ch.getList(new String[]{"users","xusers","yusers","zusers"}, new String[]{"user","xuser","yuser","zuser"});
		if (l!= null){
			for (Map m : l){
				AliasesUser u= (AliasesUser) ClassFactoryManager.getGlobal().getInstance(m);
				users.put(u.getUsername(), u);
			}
			
		}
		// A pattern that fails to compile is printed and ignored, which leaves passPattern null so
		// the default below applies.
		if (ch.existsKey("passPattern")){
			try{
				String tmp= ch.getString("passPattern");
				 this.passPattern= Pattern.compile(tmp);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if (this.passPattern== null){
			this.passPattern= Pattern.compile(PASSWORD_PATTERN);
		}
	
	}
	
	@Override
	public User getUserForUserId(String userid){
		return users.get(userid);
	}
	
	@Override
	public User getUserForUsernamePassword(String username, String password){
		AliasesUser user= users.get(username);
		if (user != null){
			// A null password never matches, even for a user whose stored password is empty.
			if (password != null && checkPassword(user.password, password.toCharArray()))
				return user;
			
		}
		return null;
	}
	@Override
	public User getGuestUser(){
		return null;
	}

	@Override
	public User getUserForUsername(String username){
		return users.get(username);
	}
	

	
	/**
	 * A user identified by its username, whose rights come from its assigned profiles and
	 * everything those profiles include.
	 */
	public  static class AliasesUser extends InitializableBase implements User, XMLMarshallable{
		private String username;
		protected String password;
		private Set<AliasesUserProfile> profiles= new HashSet<>();
		
		public void onInit(){
			super.onInit();
			ConfigurationHelper ch= getConfigurationHelper();
			
			this.username= ch.getString("username");
			// hashPassword returns null and already-prefixed values unchanged, so a password
			// written by toXMap and read back here is not hashed a second time.
			this.password= hashPassword(ch.getString("password"));
			
			// A JSON list under profilesDef takes precedence over the nested profiles list; any
			// other JSON shape is rejected, and names missing from masterProfiles are skipped
			// without error.
			Object def= ch.getJSON("profilesDef");
			if (def!= null){
				if (!(def instanceof List)){
					throw new RuntimeException("Invalid definition: "+ ch.getString("profilesDef"));
				}
				
				List<Map> l= (List<Map>) def;
				int counter=0;
				for (Map m: l){
					String name= (String) m.get("name");
					AliasesUserProfile up=	AliasesUserManagement.masterProfiles.get(name);
					if (up != null){
						this.profiles.add(up);	
					}
				}
						
			}
			else{
				List<Map> l=  ch.getList("profiles", "profile");
				if (l!= null){
					for (Map m : l){
						String name= (String) m.get("name");
						AliasesUserProfile up=	AliasesUserManagement.masterProfiles.get(name);
						if (up != null){
							this.profiles.add(up);	
						}
					}
				}
			}
		}
		
		
		public String getUserId(){
			return this.username;
		}
		public String getUsername(){
			return this.username;
			
		}
		public String getLanguageId(){
			return null;
			
		}
		public void setLanguageId(String langid){
			
		}
		
		public Set<UserProfile>getProfiles(){
			throw new RuntimeException();
		}
		
		public void addProfile(UserProfile up){
			throw new RuntimeException();
		}					 
		
		/**
		 * True if any assigned profile matches the token by its own name or through the profiles
		 * it includes; a user with no profiles gets false.
		 */
		public boolean containsProfileWithToken(String token){
			for (UserProfile up  :  this.profiles){
				if (up.containsActionToken(token)){
					return true;
				}
			}
			return false;
		}
		
		public String getNotificationEmailAddress(){
			return null;
		}
		
		public String getNotificationPhoneNumber(){
			return null;
		}
		
		@Override
		public Map toXMap(){
			Map m= new LinkedHashMap<>();
			XMLMarshallableUtil.setString(m, "class", this.getClass().getName());
			XMLMarshallableUtil.setString(m, "username", this.username);
			XMLMarshallableUtil.setString(m, "password", this.password);
			XMLMarshallableUtil.setMapOfMarshallables(m, "profiles", "profile", this.profiles);
			return m;
		}
		@Override
		public void fromXMap(Map m) throws InvalidFormatException{
			this.username= XMLMarshallableUtil.getString(m, "username");
			// Each nested profile read here is cast to AliasesUserProfile, so any other
			// marshallable type throws ClassCastException.
			this.password= hashPassword(XMLMarshallableUtil.getString(m, "password"));			
			Collection<? extends XMLMarshallable> col= XMLMarshallableUtil.getMapOfMarshallables(m, "profiles", "profile"); 
			
			for (XMLMarshallable xml : col){
				this.profiles.add((AliasesUserProfile)xml);
			}
		}
		
		public void addHiddenAttribute(String att) {
			
		}

		public void addHiddenAttributes(Collection<String> atts) {
			
		}
	}
	
	public static class AliasesUserProfile extends InitializableBase implements UserProfile, XMLMarshallable {
		private String name;
		private String desc;
		private boolean isSystem;
		/**
		 * Holds included profiles rather than token strings; containsActionToken walks through
		 * them recursively.
		 */
		private Set<AliasesUserProfile> tokens= new HashSet<>();
		public void onInit(){
			super.onInit();
			ConfigurationHelper ch= getConfigurationHelper();
			this.name= ch.getString("name");
			this.desc= ch.getString("desc", "");
			this.isSystem= ch.getBoolean("isSystem", false);
			
			
			List<Map> l=  ch.getList("profiles", "profile");
			if (l != null){
				for (Map m : l){
					String name= (String)m.get("name");
					// Only profiles already in masterProfiles can be included, so an included
					// profile must be declared before the profile that names it.
					AliasesUserProfile up= AliasesUserManagement.masterProfiles.get(name);
					if (up != null){
						this.tokens.add(up);
					}
				}
				
			}

		}
		
		public String getName(){
			return this.name;
			
		}
		public void setName(String name){
			this.name=name;
		}
		public String getDescription(){
			return this.desc;
			
		}
		public void setDescription(String desc){
			this.desc= desc;			
		}
		
		
		public boolean isSystemProfile(){
			return this.isSystem;
		}
		public void setSystemProfile(boolean systemProfile){
			this.isSystem= systemProfile;
		}
		public Set<UserProfile> getActionTokens(){
			
			throw new RuntimeException();
		}
		
		public void setActionTokens(Set<UserProfile> tokens){
			throw new RuntimeException();			
		}
		
		public void addActionToken(UserProfile token){
			throw new RuntimeException();			
		}
		
		/**
		 * For example, prall includes pr1 and pr2, so prall.containsActionToken("pr1") returns
		 * true through pr1's own name check.
		 */
		public boolean containsActionToken(String token){
			if (this.name != null && this.name.equals(token)){
				return true;
			}
			for (UserProfile up  :  this.tokens){
				if (up.containsActionToken(token)){
					return true;
				}
			}
			return false;
		} 
		
		public List<UserProfile> getActionTokensAsList(){
		
			// Returns a copy wrapped as unmodifiable, so changes made by callers never reach
			// tokens.
			return  Collections.unmodifiableList(new ArrayList<>(tokens));
		}
		/**
		 * Replaces the whole set; entries that are not AliasesUserProfile instances are dropped.
		 */
		public void setActionTokensAsList(List<UserProfile> tokens){
			this.tokens.clear();
			for (UserProfile token : tokens){
				if (token instanceof AliasesUserProfile){
					this.tokens.add((AliasesUserProfile)token);
				}
			}
		}
		
		public Map toXMap(){
			Map m=new LinkedHashMap<>();
			XMLMarshallableUtil.setString(m, "class",this.getClass().getName());
			XMLMarshallableUtil.setString(m, "name",this.name);
			XMLMarshallableUtil.setString(m, "desc",this.desc);	
			XMLMarshallableUtil.setBoolean(m,"isSystem",this.isSystem);
			
			XMLMarshallableUtil.setMapOfMarshallables(m, "tokens", "token", this.tokens);
			return m;
			
		}
		
		public void fromXMap(Map m) throws InvalidFormatException{
			this.name=XMLMarshallableUtil.getString(m, "name");
			this.desc=XMLMarshallableUtil.getString(m, "desc");		
			this.isSystem=XMLMarshallableUtil.getBoolean(m, "isSystem");
			
			Collection<? extends XMLMarshallable> col= XMLMarshallableUtil.getMapOfMarshallables(m, "tokens", "token");
			for (XMLMarshallable xml : col){
				this.tokens.add((AliasesUserProfile)xml);
			}
		}

		public void addHiddenAttribute(String att) {
		
			
		}

		public void addHiddenAttributes(Collection<String> atts) {
			
		}
		

		
	}
	
	@Override
	public void changePassword(String user, char[] oldPass, char[] newPass) throws Exception {
		// The checks run in a fixed order: the user must be named and known, the old password must
		// match, and the new one must be pure ASCII and match passPattern. Only then is the new
		// password stored.
		if (ObjectHelper.isVoid(user)){
			throw new IllegalArgumentException("User not defined");
		}
		AliasesUser au= users.get(user);
		if (au == null){
			throw new IllegalArgumentException("User cannot be found for: "+ user);
		}
		// With an empty stored value, checkPassword compares the text as it is, so oldPass must
		// then be an empty array to pass.
		if (au.password== null){
			au.password= "";
		}
		if (!checkPassword(au.password, oldPass)){
			throw new IllegalArgumentException("Current password does not match for user: "+user);
		}
		if (!isPureAscii(newPass)){
			throw new IllegalArgumentException("New password contins non ASCII characters.");
		}
		if (!validate(newPass)){
			throw new IllegalArgumentException("New password is to easy.");
		}
		au.password= hashPassword(new String(newPass));
	}

	/**
	 * Salted PBKDF2 hash, kept as {PBKDF2}salt$hash in Base64. Null and values already hashed are
	 * returned as they are, so plain passwords from older files are hashed when read.
	 */
	private static String hashPassword(String password){
		if (password == null || password.startsWith(HASH_PREFIX)){
			return password;
		}
		// Each call draws a fresh 16-byte salt, so hashing the same password twice gives different
		// strings. Verification therefore reuses the salt kept in the stored value.
		byte[] salt= new byte[16];
		RANDOM.nextBytes(salt);
		return HASH_PREFIX+ Base64.getEncoder().encodeToString(salt)+ "$"+ Base64.getEncoder().encodeToString(pbkdf2(password.toCharArray(), salt));
	}

	/**
	 * A hashed value is checked by hashing the password with its salt; any other value (the empty
	 * password of a user without one) is compared as it is.
	 */
	private static boolean checkPassword(String stored, char[] password){
		if (stored == null || password == null){
			return false;
		}
		if (!stored.startsWith(HASH_PREFIX)){
			return Arrays.equals(stored.toCharArray(), password);
		}
		// The stored form is prefix + Base64 salt + "$" + Base64 hash. The Base64 alphabet has no
		// '$', so the split puts the salt at index 0 and the hash at index 1.
		// MessageDigest.isEqual compares the whole arrays without stopping at the first differing
		// byte.
		String[] parts= stored.substring(HASH_PREFIX.length()).split("\\$");
		return MessageDigest.isEqual(Base64.getDecoder().decode(parts[1]), pbkdf2(password, Base64.getDecoder().decode(parts[0])));
	}

	private static byte[] pbkdf2(char[] password, byte[] salt){
		try{
			// 210000 iterations with a 512-bit key, which gives 64 bytes, the length of one
			// SHA-512 output.
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(new PBEKeySpec(password, salt, 210000, 512)).getEncoded();
		}catch(GeneralSecurityException e){
			throw new IllegalStateException(e);
		}
	}
	
    private static boolean isPureAscii(char[] v) {
		   // canEncode is false if any character lies outside 0 to 127; for example "é" fails.
		   return Charset.forName("US-ASCII").newEncoder().canEncode(new String(v));
	}

	private boolean validate(char[] password) {
		// matches() requires the whole password to fit the pattern, not just a substring.
		return passPattern.matcher(new String(password)).matches();
	}

	@Override
	public Map toXMap() {
		Map m= new LinkedHashMap<>();
		
		Map users= new HashMap<>();
		for (String u : this.users.keySet()){
			AliasesUser ua=this.users.get(u);
			Map tmp= ua.toXMap();			
			// profiles are stored as a comma separated list of profile names
			tmp.put("profiles", ua.profiles.stream().map(a->a.name).collect(Collectors.joining(",")));				
			XMapUtil.addMultipleChild(users,"user", tmp);
		}
		m.put("users", users);
		
		Map profiles= new HashMap<>();
		for (String u : masterProfiles.keySet()){
			AliasesUserProfile pr=masterProfiles.get(u);
			Map tmp= pr.toXMap();
			// Included profiles are flattened the same way; for example prall becomes "pr2,pr1" or
			// "pr1,pr2", following HashSet iteration order.
			tmp.put("tokens", pr.tokens.stream().map(a-> a.name).collect(Collectors.joining(",")));				
			XMapUtil.addMultipleChild(profiles,"profile", tmp);
		}
		m.put("profiles", profiles);
		
		return m;
	}

	@Override
	public void fromXMap(Map m) throws InvalidFormatException {
		// Runs in two passes. The first registers each new profile by name; the second resolves
		// tokens, so a profile can name one that is listed after it. A name already in
		// masterProfiles keeps the existing profile, and the newly read one is discarded.
		List<Map> lp = XMapUtil.getMultipleChild(m,"profiles","profile");
		if (lp != null && lp.size()>0){
			Map<AliasesUserProfile, Map> added= new LinkedHashMap<>();
			for (Map tmp : lp){
				AliasesUserProfile ap= (AliasesUserProfile) ClassFactoryManager.getGlobal().getInstance(tmp);
				if (ap.name != null && !masterProfiles.containsKey(ap.name)){
					masterProfiles.put(ap.name, ap);
					added.put(ap, tmp);
				}
			}
			for (Map.Entry<AliasesUserProfile, Map> e : added.entrySet()){
				// Clears whatever tokens the new instance picked up while being built, then
				// rebuilds them from the comma-separated names; unknown names are dropped.
				e.getKey().tokens.clear();
				List<String> l= StringUtil.toList((String)e.getValue().get("tokens"), ",");
				if (l!= null){
					for (String s : l){
						if (masterProfiles.containsKey(s)){
							e.getKey().tokens.add(masterProfiles.get(s));
						}
					}
				}
			}
		}
		List<Map> lu = XMapUtil.getMultipleChild(m,"users","user");
		if (lu != null && lu.size()>0){
			// The current users are replaced only when the input has at least one user; an empty
			// or absent list leaves them in place.
			users.clear();
			for (Map tmp : lu){
				AliasesUser au= (AliasesUser) ClassFactoryManager.getGlobal().getInstance(tmp);
				au.profiles.clear();
				// Profile names that are not in masterProfiles are skipped, so a user can come
				// back with fewer profiles than were written.
				List<String> l= StringUtil.toList((String)tmp.get("profiles"), ",");
				if (l!= null && l.size()>0){
					for (String s : l){
						if (masterProfiles.containsKey(s)){
							au.profiles.add(masterProfiles.get(s));
						}
					}
					
				}				
				// Users with the same username overwrite each other, so the last one read wins.
				users.put(au.username, au);
			}
			
		}
	}
	
	/**
	 * Builds three profiles and two users, writes them to an XMap, reads that into a second
	 * instance, and writes it again. It then changes user1's password and prints the result.
	 */
	public static void main(String[] args){
		try{
		
			AliasesUserManagement aum= new AliasesUserManagement();
			aum.passPattern=  Pattern.compile(PASSWORD_PATTERN);
			AliasesUserProfile p1=new AliasesUserProfile();
			p1.name = "pr1";
			p1.desc = "This is the p1";
			p1.isSystem= true;	
			

			AliasesUserProfile p2=new AliasesUserProfile();
			p2.name = "pr2";
			p2.desc = "This is the p2";
			p2.isSystem= false;
			
			
			AliasesUserProfile all=new AliasesUserProfile();
			all.name = "prall";
			all.desc = "This is the all";
			all.isSystem= false;
			all.tokens= new HashSet<>();
			all.tokens.add(p2);
			all.tokens.add(p1);
			
			AliasesUser au= new AliasesUser();
			au.password = "pass1";
			au.username = "user1";
			au.profiles=  new HashSet<>();
			au.profiles.add(p1);
			
			AliasesUser au2= new AliasesUser();
			au2.password = "pass2";
			au2.username = "user2";
			au2.profiles=  new HashSet<>();
			au2.profiles.add(p2);
			au2.profiles.add(all);
			
			
			aum.users= new HashMap<String, AliasesUser>();
			aum.users.put("user1",au);
			aum.users.put("user2",au2);
		
			// masterProfiles is replaced because it is static. aum2 reads this same map, so its
			// fromXMap adds no profiles and links users to these very instances.
			masterProfiles= new HashMap<>();
			masterProfiles.put("pr1",p1);
			masterProfiles.put("pr2",p2);
			masterProfiles.put("prall",all);
			
			Map mm= aum.toXMap();
			
			
			System.out.println( XMapManager.getDefaultParser().mapToString("aaa", mm, true));
			
			AliasesUserManagement aum2= new AliasesUserManagement();
			aum2.passPattern=  Pattern.compile(PASSWORD_PATTERN);
			
			aum2.fromXMap(mm);
			
			Map mm2= aum2.toXMap();
			
			System.out.println( XMapManager.getDefaultParser().mapToString("bbb", mm2, true));
			
			
			System.out.println ("pass1".toCharArray().equals("pass1".toCharArray()));
			// "2123sdfG4" is pure ASCII and satisfies the default pattern, so the change goes
			// through once the old password matches.
			aum2.changePassword("user1", "pass1".toCharArray(), "2123sdfG4".toCharArray());
			mm2= aum2.toXMap();
		
			System.out.println( XMapManager.getDefaultParser().mapToString("ccc", mm2, true));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	
	}

}
