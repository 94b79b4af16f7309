/*
 * Reads an INI-style text file once, in the constructor, into an ordered map from section name to
 * a map of its key/value pairs, then answers lookups with defaults the caller supplies. Blank
 * lines and lines starting with '#' or ';' are skipped.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class IniFile {
    /**
     * Insertion order makes getSections list sections in file order. A repeated header puts a new
     * empty map under the same name, dropping the earlier section's keys.
     */
    private LinkedHashMap<String, HashMap<String, String>> sections = new LinkedHashMap<>();

    public IniFile(String path) throws IOException {
        // Stays null until the first header, so key lines before any section are ignored.
        HashMap<String, String> current = null;
        for(String line : Files.readAllLines(Paths.get(path))){
            line = line.trim();
            if(line.isEmpty() || line.startsWith("#") || line.startsWith(";")){ continue; }
            if(line.startsWith("[") && line.endsWith("]")){
                current = new HashMap<>();
                sections.put(line.substring(1, line.length()-1).trim(), current);
            }else if(current!=null && line.contains("=")){
                // Splits at the first '=', so "a=b=c" gives key "a" with value "b=c".
                int eq = line.indexOf('=');
                current.put(line.substring(0, eq).trim(), line.substring(eq+1).trim());
            }
        }
    }

    public ArrayList<String> getSections() {
        return new ArrayList<>(sections.keySet());
    }

    public String getString(String section, String key, String def) {
        HashMap<String, String> values = sections.get(section);
        return (values!=null && values.containsKey(key)) ? values.get(key) : def;
    }

    public int getInt(String section, String key, int def) {
        String value = getString(section, key, null);
        // Only a missing key falls back to def; a present but non-numeric value makes parseInt
        // throw NumberFormatException.
        return value!=null ? Integer.parseInt(value) : def;
    }
}
