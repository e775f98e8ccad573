package backend;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car brands and their models that members pick for their profile, part of the backend
 * replacement: seeded from the "cars" key of data.json (each brand with its models). The brands'
 * logos are served from files/carlogo under /carlogo/.
 */
public class Cars {

	private final JSONArray brands;

	Cars(Backend backend) throws JSONException {
		brands = backend.data.getJSONArray("cars");
		backend.files("/carlogo/", new File(backend.folder, "files/carlogo"));
		backend.rest("car.get_brands", this::getBrands);
		backend.rest("car.get_models", this::getModels);
	}

	private JSONObject getBrands(Map<String, String> params) throws JSONException {
		JSONArray info = new JSONArray();
		for (int i = 0; i < brands.length(); i++) {
			JSONObject brand = brands.getJSONObject(i);
			info.put(new JSONObject().put("typeid", brand.getInt("typeid"))
					.put("cartype", brand.getString("cartype"))
					.put("carlogo", brand.getString("carlogo"))
					.put("shortname", brand.getString("shortname")));
		}
		return Backend.ok(new JSONObject().put("info", info));
	}

	/** The models of the brand "typeid"; none for an unknown brand. */
	private JSONObject getModels(Map<String, String> params) throws JSONException {
		JSONArray info = new JSONArray();
		for (int i = 0; i < brands.length(); i++) {
			JSONObject brand = brands.getJSONObject(i);
			if (String.valueOf(brand.getInt("typeid")).equals(params.get("typeid"))) {
				JSONArray models = brand.getJSONArray("models");
				for (int j = 0; j < models.length(); j++) {
					info.put(new JSONObject(models.getJSONObject(j).toString())
							.put("parentname", brand.getString("cartype")));
				}
			}
		}
		return Backend.ok(new JSONObject().put("info", info));
	}
}
