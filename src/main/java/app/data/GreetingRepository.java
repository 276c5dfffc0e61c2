package app.data;

import app.model.GreetingMessage;
import app.util.Prefs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's auto greetings, stored on the device as one JSON list in Prefs.
 */
public final class GreetingRepository {
    public static final GreetingRepository instance = new GreetingRepository();

    private static final String KEY = "auto.greeting.messages";

    private final Gson gson = new Gson();

    private GreetingRepository() {
    }

    public final List<GreetingMessage> getGreetings() {
        List<GreetingMessage> greetings = gson.fromJson(Prefs.getString(KEY, "[]"),
                new TypeToken<List<GreetingMessage>>() { }.getType());
        return greetings;
    }

    /**
     * Adds the greeting at the end of the list with an id one above the highest in use.
     */
    public final void addGreeting(String message) {
        List<GreetingMessage> greetings = new ArrayList<>(getGreetings());
        long id = 0;
        for (GreetingMessage greeting : greetings) {
            id = Math.max(id, greeting.getId());
        }
        greetings.add(new GreetingMessage(id + 1, message));
        Prefs.putString(KEY, gson.toJson(greetings));
    }

    public final void deleteGreeting(long id) {
        List<GreetingMessage> greetings = new ArrayList<>();
        for (GreetingMessage greeting : getGreetings()) {
            if (greeting.getId() != id) {
                greetings.add(greeting);
            }
        }
        Prefs.putString(KEY, gson.toJson(greetings));
    }
}
