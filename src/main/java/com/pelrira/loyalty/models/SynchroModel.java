package com.pelrira.loyalty.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrira.loyalty.classes.AppCountryCode;
import com.pelrira.loyalty.classes.Clinic;
import com.pelrira.loyalty.classes.Country;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.Pet;
import com.pelrira.loyalty.classes.Product;
import com.pelrira.loyalty.classes.ProductRange;
import com.pelrira.loyalty.classes.Reminder;
import com.pelrira.loyalty.classes.ReminderForPet;
import com.pelrira.loyalty.classes.Scan;
import com.pelrira.loyalty.classes.Sku;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.miscellaneous.CalendarHelper;
import com.pelrira.loyalty.miscellaneous.DBManager;
import com.pelrira.loyalty.miscellaneous.HttpRequestHelper;
import com.pelrira.loyalty.miscellaneous.LocalisationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchroModel{

	/**
	 * Runs every table step in turn and blocks on network calls, with waits of up to 6 seconds per
	 * failed step. Calling it on the main thread stalls the UI.
	 */
	public void sync(final Context context, UserEntry entry) {

		//lecture de la date de dernière synchro enregistrée dans les préférences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean forceFullUpdate = prefs.getBoolean("FORCE_FULL_UPDATE", false);
		boolean offlineMode = prefs.getBoolean("OFFLINE_MODE", false);        

		// The mark is kept per user, so a user never synced on this device gets a full sync.
		String lastDataSyncKey = String.format("last_data_sync_for_user_id_%s", entry.user_id);

		long lastDataSyncInPrefs = prefs.getLong(lastDataSyncKey,0);
		// Taken before any table is synced, so rows changed while the sync runs are newer than the
		// stored mark and are picked up next time.
		long now = System.currentTimeMillis();

		if(forceFullUpdate)
			lastDataSyncInPrefs = 0;

		//peu importe avec force update ou pas, le champ "app_paused_at" est défini à 0
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("app_paused_at", 0L);
		editor.commit();

		// Offline mode skips the network only once a mark exists. A zero mark, meaning never
		// synced or forced, always syncs.
		if (lastDataSyncInPrefs == 0 || !offlineMode) {

			final int resultCode = synchronizeDataTables(context, entry, lastDataSyncInPrefs);

			//enregistrement si succès
			//sinon afficher un toast au user concernant l'erreur rencontrée
			if(resultCode == 0){
				// The mark is stored and the force flag is cleared only on success. A failed
				// forced sync stays forced for the next call.
				editor.putLong(lastDataSyncKey, now);
				editor.putBoolean("FORCE_FULL_UPDATE", false);
				editor.commit();
			}
			else {
				// A Toast needs a Looper thread. Posting to the main looper lets sync be called
				// from a worker thread.
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run(){
						Toast.makeText(context, "Synchronization failed! ( error code = "+resultCode+")", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		//notifie les activités qui doivent mettre à jour l'interface
		Intent intent = new Intent("dataSyncFinished");
		// Sent whether the sync succeeded, failed or was skipped.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}//sync

	/**
	 * Replaces every role row with the server's list. There is no modified_on filter, so each sync
	 * pulls the full list.
	 */
	private boolean syncRole(String userId){
		String token=UserModel.handleTokenForUser(userId);
		String url = String.format("%s/role?transform=1&token=%s","https://loyalty.example/api.php/records", token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			//on vide la table avant de l'inserer
			DBManager.executeQuery("DELETE FROM role WHERE id > 0");
			String query = "";
			for (int i = 0; i < records.length(); i++) {
				JSONObject obj = (JSONObject) records.get(i);
				query = String.format("INSERT INTO role(id,name) VALUES('%s','%s')", 
						sqlText(obj.getString("id")),sqlText(obj.getString("name")));

				DBManager.executeQuery(query);
			}         
		} catch (Exception e) {

			return false;
		}

		return true;
	}//syncRole

	//double les apostrophes d'une valeur insérée entre quotes dans une requête SQL
	private static String sqlText(String value){
		// A null value passes through and is formatted as the text null inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}//sqlText


	/**
	 * Maps the device locale to an app_country_code_id. Belgian French gives "1", Belgian Dutch
	 * "2", Sweden "3", the Netherlands "4" and France "5". Anything else, such as "de-DE", gives
	 * "0".
	 */
	private String getUpdatedAppCountryCodeId(Context context){

		Locale current = context.getResources().getConfiguration().locale;
		String lang = LocalisationUtils.toBcp47Language(current);
				
		String app_country_code_id = "0";//par défaut

		// Expects a language, one separator and a region: "fr-BE" gives region "BE" and language
		// "fr". A bare tag such as "fr" gives an empty region.
		String region = lang.length() > 3 ? lang.substring(3) : "";
		lang = lang.substring(0, 2);
		if(region.toUpperCase().equals("BE")) {
			//Belgique, francais
			if(lang.toUpperCase().equals("FR")) {
				app_country_code_id = "1";     
			}//French

			if(lang.toUpperCase().equals("NL")) {
				app_country_code_id = "2";         
			}// Flemish

		}// Belgium

		// The region checks are independent of the Belgian branch, and at most one of them can
		// match.
		if(region.toUpperCase().equals("FR")) {
			app_country_code_id = "5";
		} //France

		if(region.toUpperCase().equals("NL")) {
			app_country_code_id = "4";
		} //The Netherlands

		if(region.toUpperCase().equals("SE")) {
			app_country_code_id = "3";
		} //Sweden

		return app_country_code_id;
	}

	//sync des users et mises à jour sur le serveur distant
	private boolean syncUserTable(Context context, String userId,long lastDataSyncInPrefs){
		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		String url = String.format(Locale.ROOT, "%s/user?transform=1&filter[]=id,eq,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",userId,lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					UserEntry remoteEntry = new UserEntry(obj);                 
					
					// 0. handle language mapping changes
					if(remoteEntry.country_id.equals("1")) {
						String app_country_code_id = getUpdatedAppCountryCodeId(context);
						//compare with current bdd app_country_code_id field 
						if(!obj.getString("app_country_code_id").equals(app_country_code_id)) {
							// need to update
							String destinationURL = String.format("%s/user/%s", "https://loyalty.example/api.php/records",remoteEntry.user_id);
							destinationURL = destinationURL+"?token="+token;
							JSONObject jsonUserModel = new JSONObject();
							jsonUserModel.put("app_country_code_id", app_country_code_id);
							jsonUserModel.put("language_bug_fixed", "1");
							jsonUserModel.put("modified_on", System.currentTimeMillis());
							String result = HttpRequestHelper.executePUT(destinationURL, jsonUserModel);
							// must return 1
							if (result == null || Integer.valueOf(result) != 1)
							{
								return false;
							}
						}//not the saved one
					}
					
					query = String.format("SELECT * FROM user WHERE id LIKE '%s'", sqlText(remoteEntry.user_id));                   	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						UserEntry dbEntry = new UserEntry(results.get(0));
						// A newer remote copy overwrites the local one, and a newer local copy is
						// pushed. Equal timestamps leave both sides alone. A user with no local
						// row is not inserted here.
						if(Long.valueOf(dbEntry.modified_on) < Long.valueOf(remoteEntry.modified_on))
							UserModel.save(remoteEntry);
						else if(Long.valueOf(dbEntry.modified_on) > Long.valueOf(remoteEntry.modified_on)){
							if(!UserModel.updateRemote(dbEntry, token))
								return false;
						}
					}//non vide
				}//for records
			}//records non vide        	                   

		} catch (Exception e) {
			return false;
		}
		
		// 	les users modifiés localement depuis la dernière synchro ...
		//... sont synchronisés sur le distant
		query = String.format(Locale.ROOT, "SELECT * FROM user WHERE modified_on > %d", lastDataSyncInPrefs);
		ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
		for (HashMap<String, String> map : results) {

			UserEntry model = new UserEntry(map);
			// The push result is not checked, so a failure here does not fail the step.
			UserModel.updateRemote(model, token);   
		}//for hash map

		return true;        	
	}//syncUserTable

	private boolean syncPetTable(Context context, String userId,long lastDataSyncInPrefs) {
		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		String url = String.format(Locale.ROOT, "%s/pet?transform=1&filter[]=user_id,eq,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",userId,lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){                   
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					Pet model = new Pet(obj);                 	
					query = String.format("SELECT * FROM pet WHERE id LIKE '%s'", sqlText(model.pet_id));                   	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						Pet dbEntry = new Pet(results.get(0));
						if(Long.valueOf(dbEntry.modified_on) < Long.valueOf(model.modified_on))
							PetModel.save(model);
						else if(Long.valueOf(dbEntry.modified_on) > Long.valueOf(model.modified_on)){
							if(!PetModel.updateRemote(dbEntry, token))
								return false;
						}
					}//non vide
					else{//si on a pas trouvé le pet local, on l'insere	                       	
						// Unlike users, a pet missing locally is inserted from the server copy.
						PetModel.save(model);
					}//sinon

				}//for records
			}//records non vide           
		} catch (Exception e) {
			return false;
		}//catch
		
		// 	si des pet stockés en local sont plus à jour localement ...
		//... alors on les synchronise sur le distant

		query = String.format(Locale.ROOT, "SELECT * FROM pet WHERE modified_on > %d", lastDataSyncInPrefs);
		ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
		String putResponse = "";
		for (HashMap<String, String> map : results) {

			Pet model = new Pet(map);
			//verification de l'existence du pet sur le serveur distant                	
			if(model.pet_id.contains("TEMP_")){
				// TEMP_ pets have no server row yet, so they are inserted by the last pass
				// instead.
				continue;
			}//temp

			try {                		
				// Spaces the per-pet requests 300 ms apart. An interrupt ends the step as failed.
				Thread.sleep(300);
			} catch (InterruptedException e) {

				return false;
			}//catch
			url = String.format("%s/pet?transform=1&filter=id,eq,%s&token=%s",
					"https://loyalty.example/api.php/records",model.pet_id, token);
			response = HttpRequestHelper.executeGET(url);
			try {
				JSONArray records = response.getJSONArray("records");
				if(records == null){
					return false;
				}
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					Pet remotePet = new Pet(obj);
					if(Long.valueOf(model.modified_on) > Long.valueOf(remotePet.modified_on)){
						// le pet local est plus récent, il faut faire un update  
						model.modified_on = String.valueOf(System.currentTimeMillis());
						String destinationURL = String.format("%s/pet/%s?token=%s", "https://loyalty.example/api.php/records",remotePet.pet_id, token);
						putResponse = HttpRequestHelper.executePUT(destinationURL, model.getJSON());                                
						if(putResponse == null)
							return false;  
					}
				}                    	

			} catch (Exception e) {      

				if(response != null)
					Log.e("ERREUR SYNCHRO","test = "+response.toString());

				Log.e("ERREUR SYNCHRO","Pet_id = "+model.pet_id);                     	
				return false;
			}
		}//for pet           

		// 	si des pet enregistrés en local n'ont pas d'id, et sont donc forcement à inserer sur MYSQL à distance
		query = "SELECT * FROM pet WHERE id like 'TEMP_%'";
		results =  DBManager.executeQuery(query);
		for (HashMap<String, String> map : results) {              	
			Pet model = new Pet(map);                                                   
			//dans ce cas on doit faire une insertion distante au lieu d'une mise à jour 
			model.modified_on = String.valueOf(System.currentTimeMillis());

			String petId = PetModel.insertRemote(context, model, token);                			
			// PetModel.insertRemote signals failure with null or "0".
			if(petId == null ||  petId.equals("0")){                 		
				return false;
			}                			                    
		}//for pet

		return true;//tout c'est bien passé
	}//syncPetTable


	/*
	 * Les informations concernant les pays ne sont manipulées ...
	 * ... qu'en sauvegarde locale
	 */

	//sync des pays à partir du distant dans la table vers les bases locales
	private boolean syncCountry(String userId,long lastDataSyncInPrefs){

		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/country?transform=1&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}            
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					Country remoteModel = new Country(obj);
					query = String.format("SELECT * FROM country WHERE id = '%s'", sqlText(remoteModel.country_id));		                    	           	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						Country dbModel = new Country(results.get(0));
						// Countries are only pulled. Local changes are never pushed back.
						if(Long.valueOf(dbModel.modified_on) < Long.valueOf(remoteModel.modified_on))
							CountryModel.save(remoteModel);                       		
					}//non vide
					else{//si on n'a pas trouvé le pays local, on l'insere
						CountryModel.save(remoteModel);
					}                        	
				}//for records
			}//records non vide 
		} catch (Exception e) {
			return false;
		}                
		return true;
	}//syncCountry


	//sync des codes pays à partir du distant dans la table vers les bases locales
	private boolean syncAppCountryCode(String userId,long lastDataSyncInPrefs){
		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/app_country_code?transform=1&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					AppCountryCode remoteModel = new AppCountryCode(obj);
					query = String.format("SELECT * FROM app_country_code WHERE id = '%s'", sqlText(remoteModel.app_country_code_id));		                    	           	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						AppCountryCode dbModel = new AppCountryCode(results.get(0));
						// App country codes are only pulled. An equal or older server copy is
						// ignored.
						if(Long.valueOf(dbModel.modified_on) < Long.valueOf(remoteModel.modified_on))               			  
							AppCountryCodeModel.save(remoteModel);                       		
					}//non vide
					else{ 
						//si on n'a pas trouvé le code pays local, on l'insere
						AppCountryCodeModel.save(remoteModel);
					}
				}//for records
			}//records non vide            	 
		} catch (Exception e) {
			return false;
		}                
		return true;
	}//syncAppCountryCode



	//sync des lignes de produits à partir du distant dans la table vers les bases locales
	private boolean syncProductRange(String userId,long lastDataSyncInPrefs){

		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/product_range?transform=1&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					ProductRange remoteModel = new ProductRange(obj);
					query = String.format("SELECT * FROM product_range WHERE id = '%s'", sqlText(remoteModel.product_range_id));		                    	           	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						ProductRange dbModel = new ProductRange(results.get(0));
						// Product ranges are only pulled. An equal or older server copy is
						// ignored.
						if(Long.valueOf(dbModel.modified_on) < Long.valueOf(remoteModel.modified_on))
							ProductRangeModel.save(remoteModel);                       		
					}//non vide
					else{//si on n'a pas trouvé la range local, on l'insere
						ProductRangeModel.save(remoteModel);
					}//si vide                        	
				}//for records
			}//records non vide
			return true;        	                   	
		} catch (Exception e) {

			return false;
		}




	}//syncProductRange


	//sync des produits à partir du distant dans la table vers les bases locales
	private boolean syncProduct(String userId,ArrayList<String> productRangeIds, long lastDataSyncInPrefs){

		// Builds the filter operator argument: ["4","7"] gives "in,4,7", and the substring drops
		// the trailing comma. Callers pass only non-empty lists.
		String idsAsString = "in,";
		for (String productRangeId : productRangeIds) {
			idsAsString += productRangeId + ",";
		}//for

		idsAsString = idsAsString.substring(0, idsAsString.length()-1);

		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/product?transform=1&filter[]=product_range_id,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",idsAsString,lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					Product remoteModel = new Product(obj);
					query = String.format("SELECT * FROM product WHERE id = '%s'", sqlText(remoteModel.product_id));		                    	           	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						Product dbModel = new Product(results.get(0));
						if(Long.valueOf(dbModel.modified_on) < Long.valueOf(remoteModel.modified_on))
							ProductModel.save(remoteModel);                       		
					}//non vide
					else{ 
						//si on n'a pas trouvé le produit local, on l'insere
						ProductModel.save(remoteModel);
					}//sinon	                       	
				}//for records
			}//records non vide    
			return true;
		} catch (Exception e) {
			return false;
		}                
	}//syncProduct


	//sync des SKUs à partir du distant dans la table vers les bases locales
	private boolean syncSKU(String userId,ArrayList<String> skuIds, long lastDataSyncInPrefs){

		// Same format as in syncProduct: "in," followed by the ids, with the last comma removed.
		String idsAsString = "in,";
		for (String str : skuIds) {
			idsAsString += str + ",";
		}//for
		idsAsString = idsAsString.substring(0, idsAsString.length()-1);

		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/sku?transform=1&filter[]=id,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",idsAsString,lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);

		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					Sku remoteModel = new Sku(obj);
					query = String.format("SELECT * FROM sku WHERE id = '%s'", sqlText(remoteModel.sku_id));		                    	           	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						Sku dbModel = new Sku(results.get(0));
						if(Long.valueOf(dbModel.modified_on) < Long.valueOf(remoteModel.modified_on))
							SkuModel.save(remoteModel);                       		
					}//non vide
					else{ 
						//si on n'a pas trouvé le SKU local, on l'insere
						SkuModel.save(remoteModel);
					}//sinon	                       	
				}//for records
			}//records non vide       
			return true;
		} catch (Exception e) {
			return false;
		}                
	}//syncSKU


	//sync des cartes de fid à partir du distant dans la table vers les bases locales
	//et vers la distante
	private boolean syncLoyaltyCard(String userId,long lastDataSyncInPrefs){

		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/loyalty_card?transform=1&filter[]=user_id,eq,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",userId,lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);

		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					LoyaltyCard model = new LoyaltyCard(obj);
					query = String.format("SELECT * FROM loyalty_card WHERE id LIKE '%s'", sqlText(model.loyalty_card_id));       
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						LoyaltyCard dbEntry = new LoyaltyCard(results.get(0));
						// The result of the remote update is not checked, so it does not fail the
						// step.
						if(Long.valueOf(dbEntry.modified_on) < Long.valueOf(model.modified_on))
							LoyaltyCardModel.save(model);
						else if(Long.valueOf(dbEntry.modified_on) > Long.valueOf(model.modified_on))
							LoyaltyCardModel.updateRemote(dbEntry, token);
					}//non vide
					else{ 
						//si on n'a pas trouvé la carte locale, on l'insere
						LoyaltyCardModel.save(model);
					}
				}//for records
			}//records non vide     
		} catch (Exception e) {

			return false;
		}            
		//les cartes enregistrées en local avec un id temporaire sont insérées sur le distant ...
		//... puis leur nouvel id est reporté sur les scans et la carte locale
		query = "SELECT * FROM loyalty_card WHERE id LIKE 'TEMP_%'";
		ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
		String newId="";
		for (HashMap<String, String> map : results) {
			LoyaltyCard model = new LoyaltyCard(map);
			model.modified_on = String.valueOf(System.currentTimeMillis());

			newId = LoyaltyCardModel.insertRemote(model, token);
			// LoyaltyCardModel.insertRemote signals failure with "0". Cards already renamed in
			// this loop keep their new ids.
			if(newId.equals("0"))
				return false;
			//mise à jour des scans liés à cette carte de fidélité avec l'id distant
			query = String.format("UPDATE scan SET loyalty_card_id = '%s' WHERE loyalty_card_id LIKE '%s'", 
					sqlText(newId),sqlText(model.loyalty_card_id));
			DBManager.executeQuery(query);
			//mise à jour de l'id local pour cette carte de fidélité
			query = String.format("UPDATE loyalty_card SET id = '%s' WHERE id LIKE '%s'", 
					sqlText(newId),sqlText(model.loyalty_card_id));             
			DBManager.executeQuery(query);                    
		}

		return true;
	}//syncLoyaltyCard


	//sync des scans à partir du distant dans la table vers les bases locales
	private boolean syncScan(String userId,ArrayList<String> loyaltyCardsIds,long lastDataSyncInPrefs){


		// Same format as in syncProduct. The caller skips this step when the user has no cards.
		String idsAsString = "in,";
		for (String str : loyaltyCardsIds) {

			idsAsString += str + ",";
		}//for

		idsAsString = idsAsString.substring(0, idsAsString.length()-1);

		String token=UserModel.handleTokenForUser(userId);
		String query = "";

		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/scan?transform=1&filter[]=loyalty_card_id,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",idsAsString,lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);

		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {
					JSONObject obj = (JSONObject) records.get(i);
					Scan remoteModel = new Scan(obj);

					query = String.format("SELECT * FROM scan WHERE id LIKE '%s'",sqlText(remoteModel.scan_id));                  
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						Scan dbModel = new Scan(results.get(0));

						if(Long.valueOf(dbModel.modified_on) < Long.valueOf(remoteModel.modified_on))
							ScanModel.save(remoteModel);
						else if(Long.valueOf(dbModel.modified_on) > Long.valueOf(remoteModel.modified_on))
							ScanModel.updateRemote(dbModel, token);        		                       		
					}//non vide
					else{ 
						//si on n'a pas trouvé le scan local, on l'insere
						ScanModel.save(remoteModel);
					}
				}//for records
			}//records non vide       
		} catch (Exception e) {
			return false;
		}                

		//scans insérés en local si pas d'id
		query = "SELECT * FROM scan WHERE id LIKE 'TEMP_%'";
		ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
		String newId="";
		for (HashMap<String, String> map : results) {
			Scan model = new Scan(map);
			model.modified_on = String.valueOf(System.currentTimeMillis());
			newId = ScanModel.insertRemote(model, token);
			// ScanModel.insertRemote signals failure with "0". Scans renamed earlier in this loop
			// keep their new ids.
			if(newId.equals("0"))
				return false;  

			query = String.format("UPDATE scan SET id = '%s' WHERE id LIKE '%s'", 
					sqlText(newId),sqlText(model.scan_id));                   
			DBManager.executeQuery(query);
		}//for

		return true;
	}//syncScan



	//sync des clinics à partir du distant dans la table vers les bases locales
	private boolean syncClinic(Context context, String userId,long lastDataSyncInPrefs){

		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/clinic?transform=1&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);
		int dataSize = 0;

		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			dataSize = records.length();
			if(records.length() > 0){
				//initial broadcast intent before creating queries
				Intent intent = new Intent("syncClinicStarted");
				// Progress comes in two phases, each announced by syncClinicStarted with the
				// record count. This first phase builds the queries, and the second, below, runs
				// them.
				intent.putExtra("DATA_SIZE", records.length());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				//liste des requêtes d'insertion ou de mise à jour
				ArrayList<String> queries = new ArrayList<String>();
				int counter = 0;
				for (int i = 0; i < records.length(); i++) {

					counter++;
					JSONObject obj = (JSONObject) records.get(i);
					Clinic remoteModel = new Clinic(obj);
					query = String.format("SELECT * FROM clinic WHERE id LIKE '%s'", sqlText(remoteModel.clinic_id));                   	           	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						Clinic dbModel = new Clinic(results.get(0));
						// Existing clinics are updated only when the server copy is newer. Nothing
						// is pushed back to the server.
						if(Long.valueOf(dbModel.modified_on) < Long.valueOf(remoteModel.modified_on))
							queries.add(ClinicModel.getUpdate(remoteModel));                       		
					}//non vide
					else{
						//si on n'a pas trouvé la clinic locale, on l'insere

						queries.add(ClinicModel.getInsert(remoteModel));
					}
					//broadcast intent after each query creation
					intent = new Intent("newClinicSyncInfo");
					intent.putExtra("DATA_INSERTED", counter);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}//for records


				//exécution par lots de requêtes
				//broadcast
				intent = new Intent("syncClinicStarted");
				intent.putExtra("DATA_SIZE", records.length());
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

				int pos = 0;
				// Batches of 499 queries run while more than 500 remain, and the tail below takes
				// the rest. With 1200 queries the batches are 0-498, 499-997, then 998-1199. With
				// no queries, neither the loop nor the tail runs.
				for(pos=0;pos<queries.size()-500; pos += 499){
					DBManager.executeMultipleQueries(queries.subList(pos, pos+499));
					intent = new Intent("newClinicSyncInfo");
					intent.putExtra("DATA_INSERTED", pos+500);
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				}
				// For a non-empty list this always runs, with 1 to 500 queries, so every query
				// runs exactly once.
				if(pos<=queries.size()-1){
					DBManager.executeMultipleQueries(queries.subList(pos, queries.size()));	
					intent = new Intent("newClinicSyncInfo");
					intent.putExtra("DATA_INSERTED", queries.size());
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);		
				}

			}//records non vide    
		} catch (Exception e) {


			return false;
		}                
		//on envoi un intent de broadcast stoppant les chargements pour les clinics
		//notifie les activités qui doivent mettre à jour l'interface
		Intent intent = new Intent("syncClinicStopped");
		intent.putExtra("DATA_SIZE", dataSize);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);                

		return true;

	}//syncClinic

	private boolean sendPointsToGodUser(String godUserId,String token){                
		String query = String.format("SELECT * FROM ref_points_to_send WHERE god_user_id = %s",godUserId);
		ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);   
		//récup des infos du god_users		
		UserEntry remoteUserData = UserModel.getRemoteUserFromId(godUserId,token);                
		// Points are sent only when the server returns a user with the same id. Otherwise the
		// method returns false.
		if(remoteUserData != null && Long.valueOf(remoteUserData.user_id).equals(Long.valueOf(godUserId))){              
			//somme des points locaux à envoyer               
			int points = 0;
			ArrayList<String> refIds = new ArrayList<String>();
			for (HashMap<String, String> map : results) {
				refIds.add(map.get("id"));
				// For example, pending rows of 10 and 5 points, with 20 already on the server,
				// store 35.
				points += Integer.valueOf(map.get("nb_of_points"));
			}//format SQL

			// With nothing pending, nothing is sent and the method still returns true.
			if(points>0){
				remoteUserData.ref_points_earned = String.valueOf(points+Integer.valueOf(remoteUserData.ref_points_earned));
				remoteUserData.modified_on = String.valueOf(System.currentTimeMillis());
				//mise à jour distante
				if(UserModel.updateRemote(remoteUserData, token)){
					//si ça a été effectué, on supprime les points de la table des points à envoyer
					String refs = " in (";
					for(String ref : refIds){
						refs += ref + ",";                   			 
					}//format SQL
					refs = refs.substring(0, refs.length()-1)+")";

					query = String.format("DELETE FROM ref_points_to_send WHERE id %s",refs);
					DBManager.executeQuery(query);
				}//mise ajour OK                
			}//points > 0
		}//parrain trouvé
		else {                		               	                	
			return false;
		}
		return true;
	}//sendPointsToGodUser


	//sync des rappels à partir du distant dans la table vers les bases locales
	private boolean syncReminderTable(String userId,long lastDataSyncInPrefs) {

		String token=UserModel.handleTokenForUser(userId);
		String query = "";
		//verif si nouvelle ligne appairée dans la table distante
		String url = String.format(Locale.ROOT, "%s/reminder?transform=1&filter[]=user_id,eq,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
				"https://loyalty.example/api.php/records",userId,lastDataSyncInPrefs, token);
		JSONObject response = HttpRequestHelper.executeGET(url);

		try {
			JSONArray records = response.getJSONArray("records");
			if(records == null){
				return false;
			}
			if(records.length() > 0){
				for (int i = 0; i < records.length(); i++) {

					JSONObject obj = (JSONObject) records.get(i);
					Reminder model = new Reminder(obj);
					//on regarde la version locale du rappel
					query = String.format("SELECT * FROM reminder WHERE id LIKE '%s'", sqlText(model.reminder_id));                   	
					ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
					if(results!=null && results.size() > 0){
						//si la version distante est plus à jour que la version locale
						Reminder dbEntry = new Reminder(results.get(0));
						if(Long.valueOf(dbEntry.modified_on) < Long.valueOf(model.modified_on))
							ReminderModel.save(model);
						else if(Long.valueOf(dbEntry.modified_on) > Long.valueOf(model.modified_on)){
							if(!ReminderModel.updateRemote(dbEntry, token))
								return false;
						}
					}//non vide
					else{//si on a pas trouvé le rappel local, on l'insere	                       	
						ReminderModel.save(model);
					}//sinon
				}//for records
			}//records non vide           
		} catch (Exception e) {
			return false;
		}

		//stockage distant des informations si modifications locales
		if(lastDataSyncInPrefs > 0L){
			// Limited to this user's reminders.
			query = String.format(Locale.ROOT, "SELECT * FROM reminder WHERE modified_on > %d AND user_id LIKE '%s'", lastDataSyncInPrefs,sqlText(userId));
			ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
			String putResponse = "";
			for (HashMap<String, String> map : results) {	                		
				Reminder model = new Reminder(map);
				//vérification de l'existence du reminder sur le serveur distant                	
				if(model.reminder_id.contains("TEMP_")){
					continue;
				}//temp                			
				url = String.format("%s/reminder?transform=1&filter=id,eq,%s&token=%s",
						"https://loyalty.example/api.php/records",model.reminder_id, token);
				response = HttpRequestHelper.executeGET(url);
				try {                				
					JSONArray records = response.getJSONArray("records");
					if(records == null){
						return false;
					}
					//	If satisfied => UPDATE		                       			
					for (int i = 0; i < records.length(); i++) {
						JSONObject obj = (JSONObject) records.get(i);
						Reminder remoteReminder = new Reminder(obj);
						// Only server rows older than the local copy are overwritten.
						if(Long.valueOf(model.modified_on) > Long.valueOf(remoteReminder.modified_on)){                                	            
							model.modified_on = String.valueOf(System.currentTimeMillis());
							String destinationURL = String.format("%s/reminder/%s?token=%s", "https://loyalty.example/api.php/records",remoteReminder.reminder_id, token);
							putResponse = HttpRequestHelper.executePUT(destinationURL, model.getJSON());                                
							if(putResponse == null)
								return false;  
						}
					}//for
				} catch (Exception e) {
					return false;
				}
			}//for reminders
		}//date de dernière MAJ en prefs            
		//	si des reminder enregistrés en local n'ont pas d'id, et sont donc forcement à inserer sur MYSQL à distance
		query = "SELECT * FROM reminder WHERE id like 'TEMP_%'";
		ArrayList<HashMap<String, String>> results =  DBManager.executeQuery(query);
		for (HashMap<String, String> map : results) {              	
			Reminder model = new Reminder(map);                                                   
			//dans ce cas on doit faire une insertion distante au lieu d'une mise à jour 
			model.modified_on = String.valueOf(System.currentTimeMillis());
			String newId = ReminderModel.insertRemote(model, token);                			
			// ReminderModel.insertRemote signals failure with null or "0".
			if(newId == null ||  newId.equals("0")){                 		
				return false;
			}                			                    
		}//for reminders
		return true;//tout c'est bien passé
	}//syncReminderTable


	//sync des rappels de pet à partir du distant dans la table vers les bases locales
	private boolean syncReminderForPetTable(ArrayList<String> reminderIds,long lastDataSyncInPrefs, String token) {

		String query = "";
		String idsAsString = "in,";
		for (String str : reminderIds) {
			idsAsString += str + ",";
		}//for
		idsAsString = idsAsString.substring(0, idsAsString.length()-1);
		// An empty id list leaves just "in", and the remote fetch is skipped. The push and insert
		// passes below still run.
		if(!idsAsString.equals("in")){
			//verif si nouvelle ligne appairée dans la table distante
			String url = String.format(Locale.ROOT, "%s/reminder_for_pet?transform=1&filter[]=reminder_id,%s&filter[]=modified_on,gt,%d&satisfy=all&token=%s",
					"https://loyalty.example/api.php/records",idsAsString,lastDataSyncInPrefs, token);
			JSONObject response = HttpRequestHelper.executeGET(url);

			try {
				JSONArray records = response.getJSONArray("records");
				if(records == null){
					return false;
				}
				if(records.length() > 0){
					for (int i = 0; i < records.length(); i++) {

						JSONObject obj = (JSONObject) records.get(i);
						ReminderForPet model = new ReminderForPet(obj);
						query = String.format("SELECT * FROM reminder_for_pet WHERE id LIKE '%s'", sqlText(model.reminder_for_pet_id));       
						ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
						if(results!=null && results.size() > 0){
							//si la version distante est plus à jour que la version locale
							ReminderForPet dbEntry = new ReminderForPet(results.get(0));
							if(Long.valueOf(dbEntry.modified_on) < Long.valueOf(model.modified_on))
								ReminderForPetModel.save(model);
							else if(Long.valueOf(dbEntry.modified_on) > Long.valueOf(model.modified_on))
								if(!ReminderForPetModel.updateRemote(dbEntry, token))
									return false;
						}//non vide
						else{ 
							//si on n'a pas trouvé le rappel de pet local, on l'insere
							ReminderForPetModel.save(model);
						}
					}//for records
				}//records non vide     
			} catch (Exception e) {   
				return false;
			}    
		}//si il y a des reminders

		//stockage distant des informations si modifications locales

		if(lastDataSyncInPrefs > 0L){
			// Unlike the reminder pass, this selects every local reminder_for_pet row changed
			// since the mark, for any user.
			query = String.format(Locale.ROOT, "SELECT * FROM reminder_for_pet WHERE modified_on > %d", lastDataSyncInPrefs);
			ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
			String putResponse = "";
			for (HashMap<String, String> map : results) {	                		
				ReminderForPet model = new ReminderForPet(map);
				//verification de l'existence du reminder_for_pet sur le serveur distant                	
				if(model.reminder_for_pet_id.contains("TEMP_")){
					continue;
				}//temp                			
				String url = String.format("%s/reminder_for_pet?transform=1&filter=id,eq,%s&token=%s",
						"https://loyalty.example/api.php/records",model.reminder_for_pet_id, token);
				JSONObject response = HttpRequestHelper.executeGET(url);
				try {                				
					JSONArray records = response.getJSONArray("records");
					if(records == null){
						return false;
					}
					//	If satisfied => UPDATE		                       			
					for (int i = 0; i < records.length(); i++) {
						JSONObject obj = (JSONObject) records.get(i);
						ReminderForPet remoteReminderForPet = new ReminderForPet(obj);
						if(Long.valueOf(model.modified_on) > Long.valueOf(remoteReminderForPet.modified_on)){  
							model.modified_on = String.valueOf(System.currentTimeMillis());
							String destinationURL = String.format("%s/reminder_for_pet/%s?token=%s", "https://loyalty.example/api.php/records",remoteReminderForPet.reminder_for_pet_id, token);
							putResponse = HttpRequestHelper.executePUT(destinationURL, model.getJSON());                                
							if(putResponse == null)
								return false;  
						}
					}//for
				} catch (Exception e) {
					return false;
				}
			}//for reminder_for_pet

		}//reminders for between 2 user sync        
		//	si des reminder_for_pet enregistrés en local n'ont pas d'id, et sont donc forcement à inserer sur MYSQL à distance
		query = "SELECT * FROM reminder_for_pet WHERE id like 'TEMP_%'";
		ArrayList<HashMap<String, String>> results =  DBManager.executeQuery(query);
		for (HashMap<String, String> map : results) {              	
			ReminderForPet model = new ReminderForPet(map);                                                   
			//dans ce cas on doit faire une insertion distante au lieu d'une mise à jour 
			model.modified_on = String.valueOf(System.currentTimeMillis());
			String newId = ReminderForPetModel.insertRemote(model, token);                			
			// ReminderForPetModel.insertRemote signals failure with null or "0".
			if(newId == null ||  newId.equals("0")){
				return false;
			}                			                    
		}//for reminder_for_pet            

		return true;//tout c'est bien passé
	}//syncReminderForPetTable


	/**
	 * Broadcasts updateSyncUI with a label. The labels include steps that are not tables, such as
	 * "updating" and "ending".
	 */
	private void sendDataToUI(Context context,String tableName){  

		//broadcast local de la table en cours de synchro pour la mise à jour de l'interface
		Intent intent = new Intent("updateSyncUI");
		intent.putExtra("table", tableName);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

	}//sendDataToUI





	/*
	 * synchronise toutes les tables dans l'ordre
	 * retourne 0 si succès, sinon le code d'erreur négatif de l'étape en échec
	 */
	private int synchronizeDataTables(Context context, UserEntry entry,
			long lastDataSyncInPrefs) {

		//1. role;
		sendDataToUI(context,"role");
		// Each step is tried twice with a 6-second pause, and a second failure returns that step's
		// code, -1 to -13. The retry reruns the whole step, including writes the first try already
		// made.
		if (!syncRole(entry.user_id)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {  					
				return -1;
			}//catch
			if(!syncRole(entry.user_id)){
				return -1;
			}//test2
		}//test1
		//fin sync role

		//2. users
		sendDataToUI(context,"user");
		if (!syncUserTable(context, entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -2;
			}//catch
			if(!syncUserTable(context, entry.user_id, lastDataSyncInPrefs)){
				return -2;
			}//test2
		}//test1
		//fin sync de user

		//3. pets
		sendDataToUI(context,"pet");
		if (!syncPetTable(context, entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -3;
			}//catch
			if(!syncPetTable(context, entry.user_id, lastDataSyncInPrefs)){
				return -3;
			}//test2
		}//test1
		//fin sync de Pet

		//4. reminders
		sendDataToUI(context,"reminder");
		if (!syncReminderTable(entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -4;
			}//catch
			if(!syncReminderTable(entry.user_id, lastDataSyncInPrefs)){  
				return -4;
			}//test2
		}//test1
		//fin sync de reminders
		//5. reminders for pet
		sendDataToUI(context,"reminder for pets");
		//on cherche tous les reminder_ids pour l'utilisateur
		ArrayList<String> reminderIds = new ArrayList<String>();
		// Reminder ids are read after step 4, so reminders received there are included in step 5.
		String query = String.format("SELECT id FROM reminder WHERE user_id LIKE '%s'",sqlText(entry.user_id));
		ArrayList<HashMap<String, String>> results = DBManager.executeQuery(query);
		for(HashMap<String, String> map : results){
			reminderIds.add(map.get("id"));
		}
		// One token is fetched here and reused for step 5 and for the sponsor points.
		String token=UserModel.handleTokenForUser(entry.user_id);
		if (!syncReminderForPetTable(reminderIds,lastDataSyncInPrefs, token)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -5;
			}//catch
			if(!syncReminderForPetTable(reminderIds,lastDataSyncInPrefs, token)){

				return -5;
			}//test2
		}//test1
		//fin sync reminder_for_pet


		//WORLD TABLES
		//6. Country
		sendDataToUI(context,"country");        

		if (!syncCountry(entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -6;
			}//catch
			if(!syncCountry(entry.user_id, lastDataSyncInPrefs)){
				return -6;
			}//test2
		}//test1

		//7.APP_COUNTRY_CODE
		sendDataToUI(context,"app_country_code");
		//verif si nouveaux codes appairés dans la table distante
		if (!syncAppCountryCode(entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -7;
			}//catch
			if(!syncAppCountryCode(entry.user_id, lastDataSyncInPrefs)){
				return -7;
			}//test2
		}//test1

		//8. product RANGE
		sendDataToUI(context,"product_range");
		//	verif si nouvelles lignes de produits dans la table distante
		if (!syncProductRange(entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -8;
			}//catch
			if(!syncProductRange(entry.user_id, lastDataSyncInPrefs)){
				return -8;
			}//test2
		}//test1


		//9. Products
		//on va chercher tous les range de products pour voir si il y a des products qui lui sont associés        
		ArrayList<ProductRange> productRanges = ProductRangeModel.getProductRanges();
		ArrayList<String> productRangeIds = new ArrayList<String>();
		for (ProductRange productRange : productRanges) {
			productRangeIds.add(productRange.product_range_id);
		}//for ranges

		sendDataToUI(context,"product");
		//verif si nouveaux products appairés dans la table distante
		if(productRangeIds.size() > 0){
			if (!syncProduct(entry.user_id,productRangeIds,lastDataSyncInPrefs)) {
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					return -9;
				}//catch
				if(!syncProduct(entry.user_id,productRangeIds,lastDataSyncInPrefs)){
					return -9;
				}//test2
			}//test1
		}//range > 0 sinon pas d'insertion à chercher

		//10. SKU
		//on va chercher tous les products pour voir si il y a des skus qui lui sont associés
		ArrayList<Product> productList = ProductModel.getProducts();
		ArrayList<String> productSkuIds = new ArrayList<String>();
		for (Product product : productList) {                        	   
			productSkuIds.add(product.sku_id);
		}//for products               

		sendDataToUI(context,"sku");
		// SKUs are skipped when no product exists locally.
		if(productSkuIds.size() > 0){
			//	verif si nouveaux skus appairés dans la table distante            	
			if (!syncSKU(entry.user_id,productSkuIds,lastDataSyncInPrefs)) {
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					return -10;
				}//catch
				if(!syncSKU(entry.user_id,productSkuIds,lastDataSyncInPrefs)){
					return -10;
				}//test2, test1
			}//si insertion            	
		}//si sku ids
		//11. Clinics
		sendDataToUI(context,"clinic");
		//appel a la synchro 
		if (!syncClinic(context, entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -11;
			}//catch
			if(!syncClinic(context, entry.user_id, lastDataSyncInPrefs)){
				return -11;
			}//test2
		}//test1
		//12.Loyalty Cards
		sendDataToUI(context,"loayalty_card");
		if (!syncLoyaltyCard(entry.user_id, lastDataSyncInPrefs)) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException e) {
				return -12;
			}//catch
			if(!syncLoyaltyCard(entry.user_id, lastDataSyncInPrefs)){
				return -12;
			}//test2
		}//test1
		//13.Scans                
		ArrayList<String> cardIds = new ArrayList<String>();
		// Card ids are read after step 12 has run, so cards inserted there are listed with their
		// server ids rather than their TEMP_ ids.
		for (LoyaltyCard card : LoyaltyCardModel.getLoyaltyCardsForUser(entry.user_id)) {                    	
			cardIds.add(card.loyalty_card_id);
		}//for cards
		sendDataToUI(context,"scan");

		if(cardIds.size() > 0){
			if (!syncScan(entry.user_id,cardIds,lastDataSyncInPrefs)) {
				try {
					Thread.sleep(6000);
				} catch (InterruptedException e) {
					return -13;
				}//catch
				if(!syncScan(entry.user_id,cardIds,lastDataSyncInPrefs)){
					return -13;
				}//test2
			}//test1
		}//there are cards

		//notifie l'UI de la mise à jour
		sendDataToUI(context,"updating");

		//14.vérification des scans de l'utilisateur puis envoi des points de parrainage
		ScanModel.checkScansForUser(entry);

		long godUserId = Long.valueOf(entry.god_user_id);
		// A negative sponsor id counts as its absolute value, so -42 sends to 42. A value of 0
		// means there is no sponsor.
		if(godUserId<0)
			godUserId = -1*godUserId;   		
		if(godUserId>0){//a un parrain
			// The return value is ignored, so the sync still reports success.
			sendPointsToGodUser(String.valueOf(godUserId),token);
		}// god_user_id > 0

		//Synchro Calendar for default account
		//si calendar access ok

        if (ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

            // The calendar step runs only with READ_CALENDAR granted and a calendar id above 0.
            if(CalendarHelper.getCalendarId(context)>0){                 
               //si on a une maj des reminders
                boolean forceUpdate = false;
                ArrayList<Reminder> remindersList = ReminderModel.getRemindersForUser(entry.user_id);
                for(Reminder reminder : remindersList){
                	// With a zero mark every reminder qualifies, so a full sync rewrites the
                	// calendar whenever the user has reminders.
                	if(Long.valueOf(reminder.modified_on)>lastDataSyncInPrefs){
                		forceUpdate=true;
                	}//date de dernière modif > dernière synchro
                }//for reminders list
                if(forceUpdate){
                	final String userId = entry.user_id;
                    sendDataToUI(context,"reminders");
                    // The calendar update runs on its own thread and is not awaited, so "ending"
                    // can be broadcast before it finishes.
                    Thread t = new Thread() {
                          public void run() {
                          Reminder.updateAllReminders(context,userId);
                          }
                        }; 
                        t.start();
                }            
            }//calendarId > 0
        }//permission ok

		sendDataToUI(context,"ending");  
		return 0;
	}//synchronizeDataTables()
}//SynchroModel
