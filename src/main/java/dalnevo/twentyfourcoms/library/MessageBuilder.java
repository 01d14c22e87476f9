/*
 * Builds the JSON request bodies that the app sends to its server, with one static factory per
 * request type. Most factories fill a "data" object and pass it to the three-argument
 * createMessage at the bottom. That method wraps the data with a "header" naming the operation and
 * the caller's sessionKey. The login, Facebook login, registration and forgot-password factories
 * instead return a flat object with no header or session key. Nested pieces such as locations,
 * attachments, multiple-choice items and form answers come from small helpers that several
 * factories share. No state is kept between calls, and any caught exception is printed and turns
 * the result into null, so callers must check for null before sending.
 */
package dalnevo.twentyfourcoms.library;

import com.google.android.gms.maps.model.LatLng;

import dalnevo.twentyfourcoms.library.model.Attachment;
import dalnevo.twentyfourcoms.library.model.FormAnswer;
import dalnevo.twentyfourcoms.library.model.GeoFence;
import dalnevo.twentyfourcoms.library.model.MultipleChoiceItem;
import dalnevo.twentyfourcoms.library.model.SupplementaryQuestion;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static factories; each call builds a fresh JSONObject or returns null, and
 * nothing is cached between calls.
 */
public class MessageBuilder {

	/**
	 * Returns a flat object with no header or sessionKey. It holds the app and profile IDs, the
	 * email, the Facebook user ID and token, a timestamp taken at call time, and the firstLogin
	 * flag.
	 */
	public static JSONObject createFaceBookLoginMessage(String app, int appProfileId, String email, String authToken, String userID,
			boolean firstLogin) {
		JSONObject message = null;
		try {
			message = new JSONObject();

			message.put("appIdentifier", app);
			message.put("appProfileID", appProfileId);

			message.put("email", email);

			message.put("facebookID", userID);
			message.put("facebookAuthToken", authToken);
			// Integer division turns milliseconds into whole seconds and drops the remainder, so
			// 12,999 ms becomes 12.
			message.put("timestamp", Calendar.getInstance().getTimeInMillis() / 1000);
			message.put("firstLogin", firstLogin);

		} catch (Exception ex) {
            ex.printStackTrace();
            // Resetting to null here keeps a half-filled object from being returned when a later
            // put throws.
            message = null;
		}

		return message;
	}

	/**
	 * Flat request built without a session key or header; the three values go straight into the
	 * top-level object.
	 */
	public static JSONObject createForgotPassword(String email, String appIdentifier, String language) {
		JSONObject message = null;
		try {
			message = new JSONObject();

			message.put("email", email);
			message.put("appIdentifier", appIdentifier);
			message.put("language", language);

		} catch (Exception ex) {
            ex.printStackTrace();
            message = null;
		}

		return message;
	}

	/**
	 * Wraps the new password in the header/sessionKey envelope under "updatePassword". If the put
	 * throws, message stays null; otherwise the result is whatever createMessage returns, which is
	 * itself null on failure.
	 */
	public static JSONObject createUpdatePassword(String sessionKey, String updatePassword) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("newPassword", updatePassword);

			message = createMessage(sessionKey, "updatePassword", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Same single-key shape as createGetAppSettings, differing only in the header.
	 */
	public static JSONObject createGetEmergencyNumber(String sessionKey, String appIdentifier) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("appIdentifier", appIdentifier);

			message = createMessage(sessionKey, "getEmergencyNumber", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * The location is nested as a latitude/longitude object from createLocation. If location is
	 * null, createLocation catches the resulting exception and returns null, and put with a null
	 * value stores no "location" key, so the envelope still goes out with an empty data object.
	 */
	public static JSONObject createAddLocation(String sessionKey, LatLng location) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("location", createLocation(location));

			message = createMessage(sessionKey, "addLocation", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject createGetAppSettings(String sessionKey, String appIdentifier) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("appIdentifier", appIdentifier);

			message = createMessage(sessionKey, "getAppSettings", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Sends the group under "groupID", while most other group requests in this class send the same
	 * kind of value as "siteID".
	 */
	public static JSONObject createShareGroup(String sessionKey, String appIdentifier, String email, String language, int groupId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("appIdentifier", appIdentifier);
			data.put("language", language);
			data.put("email", email);
			data.put("groupID", groupId);

			message = createMessage(sessionKey, "shareGroup", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * The app identifier is written twice, under "identifier" and "appIdentifier", so both keys
	 * carry the same value.
	 */
	public static JSONObject createShareApp(String sessionKey, String appIdentifier, String email, String language) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("identifier", appIdentifier);
			data.put("appIdentifier", appIdentifier);
			data.put("language", language);
			data.put("email", email);

			message = createMessage(sessionKey, "shareApp", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * The groupId parameter is sent under the key "siteID".
	 */
	public static JSONObject createGetUsersOfGroup(String sessionKey, int groupId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("siteID", groupId);
			message = createMessage(sessionKey, "getUsersOfGroup", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Goes out with header "setSiteSettings"; the two flags map to "receiveNotification" and
	 * "receiveEmail".
	 */
	public static JSONObject createSetGroupSetting(String sessionKey, int groupId, boolean notifications, boolean email) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("siteID", groupId);
			data.put("receiveNotification", notifications);
			data.put("receiveEmail", email);
			message = createMessage(sessionKey, "setSiteSettings", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Sends the userId under "userID" with the "getAppUserProfile" header.
	 */
	public static JSONObject getProfile(String sessionKey, int userId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("userID", userId);
			message = createMessage(sessionKey, "getAppUserProfile", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Counterpart of getProfile for trackers, keyed by "trackerID".
	 */
	public static JSONObject getTrackerProfile(String sessionKey, int trackerId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("trackerID", trackerId);
			message = createMessage(sessionKey, "getTrackerProfile", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Turns a GeoFence into an "insertGeofence" request. Its "points" array keeps the order of
	 * geoFence.mLocations, with one latitude/longitude object per point. A null geoFence or a null
	 * location list throws inside the try, and the method then returns null.
	 */
	public static JSONObject createGeoFence(String sessionKey, int groupId, GeoFence geoFence) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("siteID", groupId);
			data.put("name", geoFence.mDescription);

			JSONArray locationArray = new JSONArray();
			for (LatLng location : geoFence.mLocations) {
				locationArray.put(createLocation(location));
			}

			data.put("points", locationArray);

			message = createMessage(sessionKey, "insertGeofence", data);

		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * The single group's follow-me flags are wrapped in a one-element "settings" array; for
	 * example, groupId 7 gives settings:[{siteID:7, shareLocation:…, receiveLocation:…}].
	 */
	public static JSONObject createSetGroupFollowMeSetting(String sessionKey, int groupId, boolean settings, boolean fromModerators) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			JSONObject items = new JSONObject();

			items.put("siteID", groupId);
			items.put("shareLocation", settings);
			items.put("receiveLocation", fromModerators);

			JSONArray array = new JSONArray();
			array.put(items);

			data.put("settings", array);

			message = createMessage(sessionKey, "setFollowMeSettings", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Like createFaceBookLoginMessage, this builds a flat object with no header or session key. It
	 * carries the password instead of Facebook credentials and has no timestamp.
	 */
	public static JSONObject createLoginMessage(String app, int appProfileId, String email, String password, boolean firstLogin) {
		JSONObject message = null;
		try {
			message = new JSONObject();

			message.put("appIdentifier", app);
			message.put("appProfileID", appProfileId);

			message.put("email", email);
			message.put("password", password);
			message.put("firstLogin", firstLogin);

		} catch (Exception ex) {
            ex.printStackTrace();
            message = null;
		}

		return message;
	}

	/**
	 * Flat registration request with the same app and profile fields as login, without firstLogin.
	 */
	public static JSONObject createRegistrationMessage(String app, int appProfileId, String email, String password) {
		JSONObject message = null;
		try {
			message = new JSONObject();

			message.put("email", email);
			message.put("appIdentifier", app);
			message.put("password", password);
			message.put("appProfileID", appProfileId);

		} catch (Exception ex) {
            ex.printStackTrace();
            message = null;
		}

		return message;
	}

	/**
	 * lastNotification is sent as "notificationFromID" and kept as a long, so IDs beyond int range
	 * pass through unchanged.
	 */
	public static JSONObject getNotifications(String sessionKey, long lastNotification) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("notificationFromID", lastNotification);
			message = createMessage(sessionKey, "getNotifications", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * The key is lowercase "filename", matching the attachment helpers rather than camelCase.
	 */
	public static JSONObject getFile(String sessionKey, String fileName) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("filename", fileName);
			message = createMessage(sessionKey, "getFile", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject setNotificationToRead(String sessionKey, long notificationId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("notificationID", notificationId);
			message = createMessage(sessionKey, "setNotificationToRead", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject getReportsUpdated(String sessionKey) {
		JSONObject message = null;
		try {
			// Passing null data means put stores no "data" key, so the envelope has only "header"
			// and "sessionKey".
			message = createMessage(sessionKey, "getReportsV2", null);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Requests post headers starting from postID, with limit as a count, across the given groups.
	 * groupIDs must be non-null: a null list throws in the loop and the method returns null, while
	 * an empty list sends an empty "groupIDs" array.
	 */
	public static JSONObject getPostHeaders(String sessionKey, int postID, int limit, List<Integer> groupIDs) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("postID", postID);
			data.put("limit", limit);

			JSONArray ids = new JSONArray();
			for (Integer id : groupIDs) {
				ids.put(id);
			}

			data.put("groupIDs", ids);

			message = createMessage(sessionKey, "getPostHeaders", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Unlike getPostHeaders, this pages one group by index and limit rather than starting from a
	 * postID.
	 */
	public static JSONObject getGroupPostHeaders(String sessionKey, int groupId, int index, int limit) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("index", index);
			data.put("groupID", groupId);
			data.put("limit", limit);

			message = createMessage(sessionKey, "getGroupPostHeaders", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * A null list makes the loop throw and the method return null; an empty list sends an empty
	 * "groupIDs" array.
	 */
	public static JSONObject getLocationPostHeaders(String sessionKey, List<Integer> groupIDs) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			JSONArray ids = new JSONArray();

			for (Integer id : groupIDs) {
				ids.put(id);
			}

			data.put("groupIDs", ids);

			message = createMessage(sessionKey, "getLocationBasedHeaders", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Uses the same "getGroupPostHeaders" header as getGroupPostHeaders. The extra "categoryID"
	 * key and a "groupIDs" array set this request apart; ids gets no elements before it is put, so
	 * that array is sent empty.
	 */
	public static JSONObject getGroupCategoryPostHeaders(String sessionKey, int groupId, int categoryId, int index, int limit) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			JSONArray ids = new JSONArray();

			data.put("index", index);
			data.put("groupID", groupId);
			data.put("categoryID", categoryId);
			data.put("limit", limit);

			data.put("groupIDs", ids);

			message = createMessage(sessionKey, "getGroupPostHeaders", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;

	}

	/**
	 * Each ID is copied in list order into "postIDs"; a null list makes the method return null.
	 */
	public static JSONObject getPosts(String sessionKey, List<Integer> postIDs) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			JSONArray ids = new JSONArray();

			for (Integer id : postIDs) {
				ids.put(id);
			}

			data.put("postIDs", ids);

			message = createMessage(sessionKey, "getPosts", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject getReport(String sessionKey, int reportId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("reportID", reportId);

			message = createMessage(sessionKey, "getReport", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject sendFeedback(String sessionKey, String feedbackStr) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("feedback", feedbackStr);

			message = createMessage(sessionKey, "postFeedback", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Profile fields go out under lowercase keys such as "firstname" and "mobilenumber", which
	 * differ from the camelCase parameter names. Any null String argument is left out of the
	 * object, because put with a null value stores no mapping rather than a JSON null. birthDate
	 * passes through as a long.
	 */
	public static JSONObject createProfileMessage(String sessionKey, String username, String firstName, String insertion, String lastName,
			String givenName, String streetName, int houseNumber, String houseNumberSuffix, String zipCode, String city, String country,
			String companyName, String function, String phoneNumber, String mobilePhoneNumber, long birthDate) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("username", username);
			data.put("firstname", firstName);
			data.put("insertion", insertion);
			data.put("lastname", lastName);
			data.put("givenname", givenName);
			data.put("streetname", streetName);
			data.put("housenumber", houseNumber);
			data.put("housenumbersuffix", houseNumberSuffix);
			data.put("zipcode", zipCode);
			data.put("city", city);
			data.put("country", country);
			data.put("companyname", companyName);
			data.put("function", function);
			data.put("phonenumber", phoneNumber);
			data.put("mobilenumber", mobilePhoneNumber);
			data.put("birthday", birthDate);

			message = createMessage(sessionKey, "createProfile", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Uses the same field set and keys as createProfileMessage, except that trackerID replaces
	 * username and the header is "createTrackerProfile".
	 */
	public static JSONObject createTrackerProfileMessage(String sessionKey, int trackerID, String firstName, String insertion, String lastName,
			String givenName, String streetName, int houseNumber, String houseNumberSuffix, String zipCode, String city, String country,
			String companyName, String function, String phoneNumber, String mobilePhoneNumber, long birthDate) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("trackerID", trackerID);
			data.put("firstname", firstName);
			data.put("insertion", insertion);
			data.put("lastname", lastName);
			data.put("givenname", givenName);
			data.put("streetname", streetName);
			data.put("housenumber", houseNumber);
			data.put("housenumbersuffix", houseNumberSuffix);
			data.put("zipcode", zipCode);
			data.put("city", city);
			data.put("country", country);
			data.put("companyname", companyName);
			data.put("function", function);
			data.put("phonenumber", phoneNumber);
			data.put("mobilenumber", mobilePhoneNumber);
			data.put("birthday", birthDate);

			message = createMessage(sessionKey, "createTrackerProfile", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;

	}

	/**
	 * "OS" is fixed to "android", and the app identifier is sent under "appID" rather than
	 * "appIdentifier".
	 */
	public static JSONObject createDeviceMessage(String sessionKey, String appIdentifier, String deviceBrand, String osVersion, String deviceToken, String language) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("phoneBrand", deviceBrand);
			data.put("OS", "android");
			data.put("OSVersion", osVersion);
			data.put("deviceToken", deviceToken);
			data.put("deviceLanguage", language);
			data.put("appID", appIdentifier);

			message = createMessage(sessionKey, "setDevice", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;

	}

	/**
	 * The profile string is put as given; no encoding or resizing happens here.
	 */
	public static JSONObject createUploadProfilePicture(String sessionKey, String profile) {

		JSONObject message = null;
		try {

			JSONObject data = new JSONObject();
			data.put("profilePicture", profile);
			message = createMessage(sessionKey, "updateProfilePicture", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * The code is sent as "siteCode" under the "registerSite" header.
	 */
	public static JSONObject createRegisterGroup(String sessionKey, String code) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("siteCode", code);

			message = createMessage(sessionKey, "registerSite", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject createGetTrackers(String sessionKey, int groupId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("siteID", groupId);
			message = createMessage(sessionKey, "getTrackers", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Both IDs are required in data; the group goes under "siteID" and the geofence under
	 * "geofenceID".
	 */
	public static JSONObject createGetGeoFenceLinks(String sessionKey, int geoFenceId, int groupId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("siteID", groupId);
			data.put("geofenceID", geoFenceId);

			message = createMessage(sessionKey, "getGeofenceLinks", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Queries by tracker alone, with no site or geofence key.
	 */
	public static JSONObject createGetGeoFenceLinksOfTracker(String sessionKey, int trackerId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("trackerID", trackerId);

			message = createMessage(sessionKey, "getGeofenceLinksOfTracker", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Builds the same three keys as removeGeoFenceLink; only the header, "createGeofenceLink"
	 * versus "deleteGeofenceLink", differs.
	 */
	public static JSONObject createGeoFenceLink(String sessionKey, int geoFenceId, int groupId, int trackerId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();

			data.put("siteID", groupId);
			data.put("geofenceID", geoFenceId);
			data.put("trackerID", trackerId);

			message = createMessage(sessionKey, "createGeofenceLink", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject removeGeoFenceLink(String sessionKey, int geoFenceId, int groupId, int trackerId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("siteID", groupId);
			data.put("geofenceID", geoFenceId);
			data.put("trackerID", trackerId);
			message = createMessage(sessionKey, "deleteGeofenceLink", data);

		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * The body is named postData here but goes into the same "data" slot as every other envelope.
	 */
	public static JSONObject createLeaveSite(String sessionKey, int groupId) {
		JSONObject message = null;
		try {
			JSONObject postData = new JSONObject();
			postData.put("siteID", groupId);
			message = createMessage(sessionKey, "leaveSite", postData);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Builds the "createReport" request. The fixed fields are always present. Location,
	 * attachments, multiple-choice items and form answers are each added only when supplied, and
	 * each list becomes its own array of nested objects. Any exception, including one from a null
	 * attachments list, is printed and makes the method return null.
	 */
	public static JSONObject createReport(String sessionKey, int groupId, int formID, boolean isPublic, boolean rateable, boolean anonymous, boolean subscribe, boolean email, boolean canComment, String title, String message,
			LatLng location, List<Attachment> attachments, List<MultipleChoiceItem> mcitems, List<FormAnswer> formAnswer) {
		JSONObject reportMessage = null;
		try {
			JSONObject data = new JSONObject();
			JSONArray ids = new JSONArray();
			// The single groupId is wrapped in a one-element "siteIDs" array; for example, 12
			// becomes [12].
			ids.put(groupId);
			data.put("siteIDs", ids);
			data.put("formID", formID);
			data.put("public", isPublic);
			data.put("rateable", rateable);
			data.put("title", title);
			data.put("message", message);
			data.put("anonymous", anonymous);
			// The subscribe flag is sent as "receiveOnLocation", and email as "emailPost".
			data.put("receiveOnLocation", subscribe);
			data.put("emailPost", email);
			data.put("commentallowed", canComment);

			if (location != null) {
				data.put("location", createLocation(location));
			}
			// attachments has no null check here, so callers must pass an empty list rather than
			// null. An empty list leaves the "attachments" key out entirely.
			if (attachments.size() > 0) {
				JSONArray array = new JSONArray();
				for (Attachment image : attachments) {
					// Uses the two-string createAttachment overload, which gives the same
					// filename/filedata shape as the Attachment overload.
					array.put(createAttachment(image.mFileName, image.mFileData));
				}
				data.put("attachments", array);
			}
			if (mcitems != null && mcitems.size() > 0) {
				JSONArray array = new JSONArray();
				for (MultipleChoiceItem mc : mcitems) {
					array.put(createMultipleChoice(mc));
				}
				data.put("multiplechoiceitems", array);
			}
			if (formAnswer != null && formAnswer.size() > 0) {
				JSONArray array = new JSONArray();
				for (FormAnswer question : formAnswer) {
					array.put(createFormAnswer(question));
				}
				data.put("formAnswers", array);
			}
			reportMessage = createMessage(sessionKey, "createReport", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return reportMessage;
	}

	/**
	 * Encodes one attachment as {filename, filedata}. A null filename or filedata is left out of
	 * the object by put rather than stored as a JSON null.
	 */
	public static JSONObject createAttachment(String filename, String filedata) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("filename", filename);
			data.put("filedata", filedata);
		} catch (Exception ex) {
            ex.printStackTrace();
            data = null;
		}
		return data;
	}

	/**
	 * Returns {latitude, longitude} for a LatLng. A null location, or a NaN or infinite coordinate
	 * that org.json's put rejects, is caught and produces null.
	 */
	public static JSONObject createLocation(LatLng location) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("latitude", location.latitude);
			data.put("longitude", location.longitude);
		} catch (Exception ex) {
            ex.printStackTrace();
            data = null;
		}
		return data;
	}

	/**
	 * lastCommentId is sent as "lastCommentID" under the "getComments" header.
	 */
	public static JSONObject createGetReportComments(String sessionKey, int reportId, int lastCommentId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("reportID", reportId);
			data.put("lastCommentID", lastCommentId);
			message = createMessage(sessionKey, "getComments", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * selection is sent as an int under "selection" with the "setReportMultipleChoice" header.
	 */
	public static JSONObject createSetMultipleChoiceSelection(String sessionKey, int reportId, int selection) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("reportID", reportId);
			data.put("selection", selection);
			message = createMessage(sessionKey, "setReportMultipleChoice", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * commentId is sent as "parentCommentID" alongside the report ID and comment text.
	 */
	public static JSONObject createComment(String sessionKey, int reportId, int commentId, String comment) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("parentCommentID", commentId);
			data.put("reportID", reportId);
			data.put("comment", comment);

			message = createMessage(sessionKey, "createReportComment", data);

		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * put widens the float rating to a double, so 4.5f arrives exactly but 0.1f arrives as
	 * 0.10000000149011612. A NaN rating makes put throw, and the method then returns null.
	 */
	public static JSONObject createRating(String sessionKey, int reportId, float rating) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("reportID", reportId);
			data.put("rating", rating);
			message = createMessage(sessionKey, "rateReport", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

    /**
     * The same "likeReport" header carries both true and false values of like.
     */
    public static JSONObject likeReport(String sessionKey, int reportId, boolean like) {
        JSONObject message = null;
        try {
            JSONObject data = new JSONObject();
            data.put("reportID", reportId);
            data.put("like", like);
            message = createMessage(sessionKey, "likeReport", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

	/**
	 * subscribeToReport and unSubscribeToReport build identical data and differ only in header.
	 */
	public static JSONObject subscribeToReport(String sessionKey, int reportId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("reportID", reportId);
			message = createMessage(sessionKey, "subscribeToReport", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

    /**
     * Calls createMessage directly with no try block, because createMessage catches its own
     * exceptions and returns null. Null data leaves out the "data" key.
     */
    public static JSONObject getGroups(String sessionKey) {
        return createMessage(sessionKey, "getGroups", null);
    }

    /**
     * groupIDs must not be null; an empty list gives an empty "groupIDs" array.
     */
    public static JSONObject getGroupsV2(String sessionKey, List<Integer> groupIDs) {
        JSONObject message = null;
        try {
            JSONObject data = new JSONObject();
            JSONArray groups = new JSONArray();

            for (Integer groupID : groupIDs) {
                groups.put(groupID);
            }
            data.put("groupIDs", groups);
            message = createMessage(sessionKey, "getGroupsV2", data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Same shape as getGroups: header and session key only.
     */
    public static JSONObject getGroupHeaders(String sessionKey) {
        return createMessage(sessionKey, "getGroupHeaders", null);
    }

	public static JSONObject unSubscribeToReport(String sessionKey, int reportId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("reportID", reportId);
			message = createMessage(sessionKey, "unsubscribeToReport", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * lastMessageId becomes "messageFromID" under the "getMessagesV2" header; it is an int here,
	 * unlike the long used by getNotifications.
	 */
	public static JSONObject getMessages(String sessionKey, int lastMessageId) {
		JSONObject message = null;
		try {

			JSONObject data = new JSONObject();
			data.put("messageFromID", lastMessageId);
			message = createMessage(sessionKey, "getMessagesV2", data);

		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Overload of createMessage that builds a "createMessage" request from a user ID, recipient
	 * email, text and attachments; it is not the envelope helper. Unlike createReport, it always
	 * writes "attachments", as an empty array when the list is empty. A null list throws, and the
	 * method then returns null.
	 */
	public static JSONObject createMessage(String sessionKey, int userId, String emailTo, String messageText, List<Attachment> attachments) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("userID", userId);
			data.put("emailTo", emailTo);
			data.put("message", messageText);

			JSONArray array = new JSONArray();
			for (Attachment attachment : attachments) {
				// Uses the Attachment overload of createAttachment; a null element there yields
				// null.
				array.put(createAttachment(attachment));
			}

			data.put("attachments", array);

			message = createMessage(sessionKey, "createMessage", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Sends one report ID under the "setReportRead" header.
	 */
	public static JSONObject seReportToRead(String sessionKey, int reportId) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("reportID", reportId);
			message = createMessage(sessionKey, "setReportRead", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject setMessageToRead(String sessionKey, int messageId) {
		JSONObject message = null;
		try {

			JSONObject data = new JSONObject();
			data.put("messageID", messageId);

			message = createMessage(sessionKey, "setMessageToRead", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * setReportAsInvalid and setCommentAsInvalid each send a single ID, keyed "reportID" and
	 * "commentID" respectively.
	 */
	public static JSONObject setReportAsInvalid(String sessionKey, int reportId) {
		JSONObject message = null;
		try {

			JSONObject data = new JSONObject();
			data.put("reportID", reportId);

			message = createMessage(sessionKey, "setReportInvalid", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	public static JSONObject setCommentAsInvalid(String sessionKey, int commentId) {
		JSONObject message = null;
		try {

			JSONObject data = new JSONObject();
			data.put("commentID", commentId);

			message = createMessage(sessionKey, "setCommentInvalid", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * postId is sent under "reportID", the same key the report-based methods use.
	 */
	public static JSONObject getFormAnswers(String sessionKey, int postId) {
		JSONObject message = null;
		try {

			JSONObject data = new JSONObject();
			data.put("reportID", postId);

			message = createMessage(sessionKey, "getFormAnswers", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Builds an "updateForm" request for an existing report. Answers, new attachments and
	 * filenames to remove are each added only when non-null and non-empty, and location only when
	 * non-null. A call with all of them null therefore sends just the reportID.
	 */
	public static JSONObject updateForm(String sessionKey, int reportId, LatLng location, List<FormAnswer> formAnswer, List<Attachment> attachments,
			List<String> removeAttachments) {
		JSONObject reportMessage = null;
		try {
			JSONObject data = new JSONObject();
			data.put("reportID", reportId);

			if (formAnswer != null && formAnswer.size() > 0) {
				JSONArray array = new JSONArray();
				for (FormAnswer question : formAnswer) {
					array.put(createFormAnswer(question));
				}
				data.put("formAnswers", array);
			}

			if (attachments != null && attachments.size() > 0) {
				JSONArray array = new JSONArray();
				for (Attachment image : attachments) {
					array.put(createAttachment(image.mFileName, image.mFileData));
				}
				data.put("attachments", array);
			}

			if (removeAttachments != null && removeAttachments.size() > 0) {
				JSONArray array = new JSONArray();
				for (String filename : removeAttachments) {
					// removeAttachments holds plain filename strings, put as given into
					// "attachmentsToRemove".
					array.put(filename);
				}
				data.put("attachmentsToRemove", array);
			}

			if (location != null) {
				data.put("location", createLocation(location));
			}

			reportMessage = createMessage(sessionKey, "updateForm", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return reportMessage;
	}

	/**
	 * Sends the ID under "messageID" with the "removeMessage" header.
	 */
	public static JSONObject removeMessage(String sessionKey, int messageID) {
		JSONObject message = null;
		try {

			JSONObject data = new JSONObject();
			data.put("messageID", messageID);

			message = createMessage(sessionKey, "removeMessage", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Gives the same output as createAttachment(String, String), reading the fields from the
	 * Attachment. A null attachment is caught and yields null.
	 */
	public static JSONObject createAttachment(Attachment attachment) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("filename", attachment.mFileName);
			data.put("filedata", attachment.mFileData);
		} catch (Exception ex) {
            ex.printStackTrace();
            data = null;
		}
		return data;
	}

	/**
	 * Encodes one choice as {index, description}; a null description is left out by put.
	 */
	public static JSONObject createMultipleChoice(MultipleChoiceItem multipleChoiceItem) {
		JSONObject data = null;
		try {
			data = new JSONObject();

			data.put("index", multipleChoiceItem.mIndex);
			data.put("description", multipleChoiceItem.mDescription);
		} catch (Exception ex) {
            ex.printStackTrace();
            data = null;
		}
		return data;
	}

	/**
	 * Encodes one answer as {questionID, answer}; a null answer is left out by put.
	 */
	public static JSONObject createFormAnswer(FormAnswer formAnswer) {
		JSONObject data = null;
		try {
			data = new JSONObject();

			data.put("questionID", formAnswer.mQuestionID);
			data.put("answer", formAnswer.mAnswer);
		} catch (Exception ex) {
            ex.printStackTrace();
            data = null;
		}
		return data;
	}

	/**
	 * Sends a single answer directly in "data"; createSupplementaryAnswer builds the same three
	 * keys for the batched form.
	 */
	public static JSONObject answerSupplementaryQuestion(String sessionKey, int questionID, int groupID, String answer) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			data.put("questionID", questionID);
			data.put("siteID", groupID);
			data.put("answer", answer);
			message = createMessage(sessionKey, "answerSupplementaryQuestion", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Helper for answerSupplementaryQuestions; it returns the same {questionID, siteID, answer}
	 * shape that answerSupplementaryQuestion puts in data.
	 */
	private static JSONObject createSupplementaryAnswer(int questionID, int groupID, String answer) {
		JSONObject data = null;
		try {
			data = new JSONObject();
			data.put("questionID", questionID);
			data.put("siteID", groupID);
			data.put("answer", answer);
		} catch (Exception ex) {
            ex.printStackTrace();
            data = null;
		}
		return data;
	}

	/**
	 * Batches answers into an "answers" array with one object per question, each repeating the
	 * groupId as "siteID". For example, two questions for group 3 give answers:[{questionID:…,
	 * siteID:3, answer:…}, {questionID:…, siteID:3, answer:…}]. A null list makes the method
	 * return null.
	 */
	public static JSONObject answerSupplementaryQuestions(String sessionKey, int groupId, List<SupplementaryQuestion> questions) {
		JSONObject message = null;
		try {
			JSONObject data = new JSONObject();
			JSONArray array = new JSONArray();
			for (SupplementaryQuestion question : questions) {
				array.put(createSupplementaryAnswer(question.mID, groupId, question.mAnswer));
			}
			data.put("answers", array);
			message = createMessage(sessionKey, "answerSupplementaryQuestions", data);
		} catch (Exception ex) {
            ex.printStackTrace();
		}
		return message;
	}

	/**
	 * Envelope shared by most factories: header names the operation, sessionKey identifies the
	 * session, and data carries the payload. A null data, header or sessionKey is left out of the
	 * object, because put stores no mapping for a null value. Exceptions are printed and yield
	 * null.
	 */
	public static JSONObject createMessage(String sessionKey, String header, JSONObject data) {
		JSONObject message = null;
		try {
			message = new JSONObject();

			message.put("header", header);
			message.put("sessionKey", sessionKey);
			message.put("data", data);

		} catch (Exception ex) {
            ex.printStackTrace();
            message = null;
		}
		return message;
	}
}
