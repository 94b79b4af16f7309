/*
 * Builds an upgraded OMNIbus insight pack zip from an INI-style properties file that describes
 * delimited columns. main validates the file and locates the installed pack under scalaHome. From
 * each field section it builds index-config JSON and AQL text, then prints a table comparing old
 * and new field names. It writes indexconfig.json, sourcetypes.json and annotations.aql to the
 * working directory, then runs shell commands that copy the pack into .__tmp, swap in those files,
 * bump the version and zip the result into ./build. The working directory must be writable, and
 * sh, cp, mv, sed and zip must be available.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.OrderedJSONObject;

public class InPackGenerator {
    /**
     * Set when the DEBUG system property has any value. It makes commands, their output and both
     * field JSON objects print to stdout.
     */
    private static boolean isDebug = System.getProperty("DEBUG")!=null;
    /**
     * Source type template that main parses and extends with "indexingConfig". Its name value is
     * the text getOmnibusInsightPack looks for in an installed sourcetypes.json.
     */
    private static String omniSplitAnnoStr = "{\"name\":\"OMNIbus1100\",\"inputType\":0,\"annotator\":{\"ruleSet\":\"OMNIbus1100-Annotate\",\"fileSet\":null,\"type\":0,\"postOnFailure\":false},\"splitter\":{\"ruleSet\":\"OMNIbus1100-Split\",\"fileSet\":null,\"type\":0}}";
    public static void main(String[] args) {
        try{
            // exit calls System.exit, so none of the later steps run after any exit call.
            if(args.length!=1){ exit("input property file not specified as first argument(ex: path to omnibus1100.properties file)"); }
            IniFile prop = validatePropFile(args[0]);
            String scalaHome = prop.getString("SCALA_server", "scalaHome", null);
            // A missing scalaHome yields the path "null/unity_content", so the check fails here
            // instead of throwing later.
            if(!Files.exists(Paths.get(scalaHome+"/unity_content"))){ exit("Invalid 'scalaHome' property specified in [SCALA_server] section of " + args[0] +" input file"); }


            File omniInsightPath = getOmnibusInsightPack(scalaHome);
            // getOmnibusInsightPack returns null both when nothing matches and when the search
            // throws.
            if( omniInsightPath==null ){ exit("Omnibus Insight pack not found"); }

            String[] indexfields = new String[]{"retrievable","retrieveByDefault", "sortable", "filterable", "searchable"};
            OrderedJSONObject fieldJSON = new OrderedJSONObject();
            String annoGroupStr = "";
            String annoViewStr = "";
            String annoOutputStr = "";
            // totalColumns is the highest field index, not a count. For example, totalColumns=2
            // requires field0_indexConfig, field1_indexConfig and field2_indexConfig.
            int totalColumns = (prop.getString("DSV_file", "totalColumns", null)!=null) ? prop.getInt("DSV_file", "totalColumns",-1) : -1;
            if(totalColumns<0){ exit("'totalColumns' field is missing in [DSV_file] section"); }
            // Every section whose name starts with "field" is counted, so any extra such section
            // fails the size check below.
            ArrayList<String> fieldSecs = prop.getSections().stream().filter(section->section.startsWith("field")).collect(Collectors.toCollection(ArrayList::new));
            for(int i=0; i< totalColumns+1;i++ ){
                String section = "field"+i+"_indexConfig";
                if(!fieldSecs.contains(section)){ exit(section + " doesnot exist"); }
            }
            if( totalColumns+1 != fieldSecs.size() ){ exit("totalColumns doesnot match [field#_indexConfig]"); }
            ArrayList<String> columns = new ArrayList<>();
            for(int i=0; i< totalColumns+1;i++ ){
                String section = "field"+i+"_indexConfig";
                String name = prop.getString(section, "name","");
                // Unlike the other checks, this throws; main's catch prints the stack trace and
                // returns without a nonzero exit status.
                if("".equals(name)){ throw new Exception("name not vailable for [" +section+ "]"); }
                // Names must be unique because each one keys the fields JSON object and names an
                // AQL view.
                if(columns.contains(name)){ exit(name + " field exists multiple times");}
                columns.add(name);
                String dataType = prop.getString(section, "dataType", "");
                OrderedJSONObject indexFieldJSON = new OrderedJSONObject();
                indexFieldJSON.put("dataType", dataType);
                for(String field: indexfields){
                    // parseBoolean gives true only for "true" in any case; a missing key reads as
                    // "" and becomes false.
                    indexFieldJSON.put(field,Boolean.parseBoolean(prop.getString(section, field,"")));
                }

                JSONArray paths = new JSONArray();
                // Points at the view created below. For example, name "Severity" gives
                // annotations.OMNIbus1100_SeverityFinal.Severity.
                paths.add("annotations.OMNIbus1100_"+name+"Final."+name);

                OrderedJSONObject sourceJSON = new OrderedJSONObject();
                sourceJSON.put("paths", paths);

                // The match is case-sensitive: only the exact value "DATE" adds a dateFormats
                // list.
                if(dataType.equals("DATE")) {
                    String dateFormat = prop.getString(section, "dateFormat","");
                    JSONArray dateFormatsJSON = new JSONArray();
                    dateFormatsJSON.add(dateFormat);
                    sourceJSON.put("dateFormats", dateFormatsJSON);
                    }

                if(name.equals("logRecord")) { sourceJSON.put("combine", "FIRST"); }


                indexFieldJSON.put("source", sourceJSON);
                fieldJSON.put(name, indexFieldJSON);

                // Field i is bound to regex group i. Field0 therefore gets group 0, the whole
                // match, and fields 1..totalColumns get the capture groups.
                annoGroupStr += "\t\tand group "+i+" as "+name+"\n";
                annoViewStr +=  "\n\ncreate view "+name+"Final as\n\tselect stripQuotes(D."+name+") as "+name+"\n\tfrom DelimiterSplit D";
                // Only the logRecord view drops rows whose value is empty.
                if(name.equals("logRecord")) { annoViewStr+="\n\twhere GreaterThan(GetLength(D.logRecord),0)"; }
                annoViewStr+=";";
                annoOutputStr+="\noutput view "+name+"Final;";
            }

            // get current fields...
            String currentVersion = getCurrentVersion(omniInsightPath.getAbsolutePath()+"/metadata/package.properties");
            String nextVersion = getNextVersion(currentVersion);
            OrderedJSONObject currFields = getCurrentFields(omniInsightPath.getAbsolutePath()+"/metadata/indexconfig.json");

            // print the current and next version field lists side by side...
            ConfirmFieldList(currFields, currentVersion, fieldJSON, nextVersion);



            OrderedJSONObject indexConf = new OrderedJSONObject();
            OrderedJSONObject meta = new OrderedJSONObject();
            meta.put("lastModified", new Date().toString());
            meta.put("description", "Index Mapping Configuration for DSV logs");
            meta.put("name", "DSV Config");
            // A missing version key stores null here.
            meta.put("version", prop.getString("DSV_file", "version", null));
            indexConf.put("indexConfigMeta", meta);

            indexConf.put("fields", fieldJSON);

            OrderedJSONObject sourceType = new OrderedJSONObject(omniSplitAnnoStr);
            sourceType.put("indexingConfig", indexConf);

            File icf = new File("indexconfig.json");
            FileWriter icWriter = new FileWriter(icf);
            // toString gives {...}. The outer braces are cut off and replaced by brackets, so the
            // file holds the object's members inside [ ]; getCurrentFields reverses this when
            // reading.
            String out = indexConf.toString().trim();
            icWriter.write("[" + out.substring(1,out.length()-1) + "]");
            icWriter.flush();
            icWriter.close();

            File stf = new File("sourcetypes.json");
            FileWriter stWriter = new FileWriter(stf);
            // sourcetypes.json holds a one-element array around the source type object.
            stWriter.write("[" + sourceType.toString() + "]");
            stWriter.flush();
            stWriter.close();


            File anf = new File("annotations.aql");
            FileWriter anWriter = new FileWriter(anf);
            anWriter.write("module OMNIbus1100;\n\n" +
                    "create function stripQuotes(field Span)\n" +
                    "\treturn String\n" +
                    "\texternal_name 'lib/DsvUdf.jar:com.ibm.tivoli.unity.aql.udf.DSVUtils!stripQuotes'\n" +
                    "\tlanguage java\n" +
                    "\tdeterministic\n" +
                    "\tcalled on null input;" +
                    "\n\ncreate view DelimiterSplit as\n" +
                    "\textract regex /^(\"(?:[^\"]|\"\")*\"|[^,]*)[ ]*,");
            // This writes totalColumns-2 middle groups; with the first and last groups the regex
            // has totalColumns capture groups. For example, totalColumns=4 gives 1+2+1=4. Each
            // group matches either a double-quoted value with "" escapes or unquoted text without
            // commas.
            for(int h=0;h<totalColumns-2;h++ ){
                anWriter.write("[ ]*(\"(?:[^\"]|\"\")*\"|[^,]*)[ ]*,");
            }
            // The last group has no trailing comma, and the slash closes the regex.
            anWriter.write("[ ]*(\"(?:[^\"]|\"\")*\"|[^,]*)/");
            anWriter.write("\n\ton D.text\n\treturn\n\t\tgroup 0 as match\n" + annoGroupStr+ "\tfrom Document D;\n"+ annoViewStr);
            anWriter.write("\n"+annoOutputStr);
            anWriter.flush();
            anWriter.close();


            String tmp = ".__tmp";
            String newFile = "OMNIbusInsightPack_v"+nextVersion;
            String newDir = tmp+"/"+newFile;
            // Each command's output is ignored and failures do not stop the run; only the zip
            // check at the end reports a problem.
            runLocalRuntimeCommand("rm -rf "+shellQuote(tmp));
            runLocalRuntimeCommand("mkdir "+shellQuote(tmp));
            // The pack is copied into the working directory under its own folder name, then moved
            // and renamed to newDir.
            runLocalRuntimeCommand("cp -r "+shellQuote(omniInsightPath.getAbsolutePath())+" "+".");
            runLocalRuntimeCommand("mv "+shellQuote(omniInsightPath.getName())+" "+shellQuote(newDir));
            runLocalRuntimeCommand("mv -f sourcetypes.json "+shellQuote(newDir+"/metadata/sourcetypes.json"));
            runLocalRuntimeCommand("mv -f indexconfig.json "+shellQuote(newDir+"/metadata/indexconfig.json"));
            runLocalRuntimeCommand("mv -f annotations.aql "+shellQuote(newDir+"/extractors/ruleset/OMNIbus1100/"));
            // The * stays outside the quotes so the shell expands it.
            runLocalRuntimeCommand("rm -rf "+shellQuote(newDir+"/unity_apps/apps/")+"*");
            runLocalRuntimeCommand("cp -r " + shellQuote(scalaHome+"/AppFramework/Apps/OMNIbusInsightPack_v"+currentVersion+"/")+"* " + shellQuote(newDir+"/unity_apps/apps/"));
            runLocalRuntimeCommand("rm -rf "+shellQuote(newDir+"/unity_apps/chartspecs/")+"*");
            runLocalRuntimeCommand("cp -r " + shellQuote(scalaHome+"/AppFramework/chartspecs/OMNIbusInsightPack_v"+currentVersion+"/")+"* " + shellQuote(newDir+"/unity_apps/chartspecs/"));
            // sed's c command replaces every line containing package.version with the new version
            // line.
            runLocalRuntimeCommand("sed -i "+shellQuote("/package.version/c\\package.version="+nextVersion)+" "+shellQuote(newDir+"/metadata/package.properties"));
            // The existing properties copy is kept under a millisecond timestamp suffix before the
            // input file is copied in.
            runLocalRuntimeCommand("mv "+shellQuote(newDir+"/docs/omnibus1100.properties")+" "+shellQuote(newDir+"/docs/omnibus1100.properties."+new Date().getTime()));
            runLocalRuntimeCommand("cp "+shellQuote(args[0])+" "+shellQuote(newDir+"/docs/omnibus1100.properties"));
            // cd and zip share one command because each call runs in a separate shell process.
            runLocalRuntimeCommand("cd "+shellQuote(tmp)+";zip -rq "+shellQuote(newFile+".zip")+" "+shellQuote(newFile));

            runLocalRuntimeCommand("mkdir ./build");
            runLocalRuntimeCommand("cp "+shellQuote(newDir+".zip")+" ./build/");

            // Success is judged only by whether the zip exists in ./build.
            if(Files.exists(Paths.get("./build/OMNIbusInsightPack_v"+nextVersion+".zip"))){
                System.out.println("./build/OMNIbusInsightPack_v"+nextVersion+".zip file is generated...");
                System.out.println("Use following command to upgrade existing Omnibus insight pack:");
                System.out.println("    "+scalaHome+"/utilities/pkg_mgmt.sh -upgrade "+"./build/OMNIbusInsightPack_v"+nextVersion+".zip");
                System.out.println("");
            }else{
                System.out.println("Failed to create the ./build/OMNIbusInsightPack_v"+nextVersion+".zip file. Please make sure zip utility installed.");
            }

            System.out.println("DONE.");

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Joins the lines with no separator, then swaps the outer brackets for braces to undo the
     * format written by main. It returns a fresh object holding only "fields".
     */
    private static OrderedJSONObject getCurrentFields(String path) throws Exception{
        String content = Files.newBufferedReader(Paths.get(path)).lines().collect(Collectors.joining()).trim();
        content = "{"+content.substring(1,content.length()-1)+"}";

        OrderedJSONObject o = new OrderedJSONObject(content);
        return new OrderedJSONObject(o.getJSONObject("fields").toString());

    }


    private static IniFile validatePropFile(String propsPath) throws Exception{
        IniFile ret = new IniFile(propsPath);
        ArrayList secs = ret.getSections();
        if(!secs.contains("SCALA_server") || !secs.contains("DSV_file") ){ exit("Invalid property file"); }
        return ret;
    }

    /**
     * Runs the command through /bin/sh -c and reads stdout until it closes. stderr and the exit
     * status are not read, and every caller ignores the returned text.
     */
    private static String runLocalRuntimeCommand(String cmd) throws IOException{
        if(isDebug){ System.out.println("Running cmd:" + cmd); }
        BufferedReader br = new BufferedReader( new InputStreamReader(Runtime.getRuntime().exec(new String[] {"/bin/sh","-c", cmd} ).getInputStream()));
        StringBuilder sb = new StringBuilder();
        for(String line=br.readLine();line!=null;line=br.readLine() ){ sb.append(line+"\n");  }
        br.close();
        if(isDebug){ System.out.println("Result:" + sb.toString().trim()); }
        return sb.toString().trim();
    }
    /**
     * Wraps the text in single quotes and turns each ' into '"'"' (close quote, a double-quoted
     * quote, reopen). For example, a'b becomes 'a'"'"'b'.
     */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }
    /**
     * Pads to max with spaces, then adds two more. For example, "New" with max 8 becomes "New"
     * plus 7 spaces; longer strings are not cut.
     */
    private static String buffMe(String str, int max) {
        String buf = "";
        for(int i=0;i<max-str.length();i++) { buf+=" "; }
        return str+buf+"  ";
    }
    /**
     * Prints the comparison table only; it reads no input and never stops the run.
     */
    private static void ConfirmFieldList(OrderedJSONObject current, String currentVer, OrderedJSONObject next, String nextVer ) throws Exception {
        if(isDebug){
            System.out.println("current indexconfig:" + current.toString());
            System.out.println("next indexconfig:" + next.toString());
        }
        ArrayList<String> currL = (ArrayList) current.keySet().stream().collect(Collectors.toCollection(ArrayList::new));
        ArrayList<String> nextL = (ArrayList) next.keySet().stream().collect(Collectors.toCollection(ArrayList::new));

        ArrayList<String> uniqueKeys = new ArrayList<>();

        // New keys go first in their own order, then keys found only in the current config.
        // Deleted fields therefore appear at the end.
        Iterator itr2 = next.getOrder();
        while (itr2.hasNext()) {
            String k = itr2.next().toString();
            if(!uniqueKeys.contains(k)) { uniqueKeys.add(k); }
        }
        Iterator itr1 = current.getOrder();
        while (itr1.hasNext()) {
            String k = itr1.next().toString();
            if(!uniqueKeys.contains(k)) { uniqueKeys.add(k); }
        }

        // The width counts only field names, not the version strings. Collections.max throws if
        // both configs have no fields.
        int max = Collections.max(uniqueKeys, Comparator.comparing(String::length)).length();

        System.out.println("__________________________________________");
        System.out.println(buffMe("Current",max)+"| "+buffMe("New",max)+"| "+"Remarks");
        System.out.println(buffMe(currentVer,max)+"| "+buffMe(nextVer,max)+"| ");
        System.out.println("__________________________________________");

        for(String key : uniqueKeys) {
            String disp = "";
            String remarks = "";
            // A key in both lists gets no remark, one only in the new config gets "Added", and one
            // only in the current config gets "Deleted".
            if( currL.contains(key)) {  disp+= buffMe(key,max);  }
            else {disp+= buffMe(" ----- ",max); remarks = "Added";  }
            disp+="| ";
            if( nextL.contains(key)) { disp+= buffMe(key,max); }
            else {disp+= buffMe(" ----- ",max); remarks = "Deleted";}
            System.out.println(disp+"| "+remarks);
        }
        System.out.println("__________________________________________");
    }

    private static File getOmnibusInsightPack(String la_home) {
        File ret = null;
        try{
            // Searches up to 100 levels deep for a file whose name contains sourcetypes.json under
            // a path containing /unity_content/OMNIbus. Scanner.findInLine checks only the file's
            // first line for the name text.
            Stream<Path> stream = Files.find(Paths.get(la_home), 100,
                    (path, basicFileAttrs) -> {
                        File file = path.toFile();
                        if (!file.isDirectory() && file.getParent().contains("/unity_content/OMNIbus") && file.getName().contains("sourcetypes.json")) {
                            try {
                                Scanner scanner = new Scanner(file);
                                if (scanner.findInLine("\"name\":\"OMNIbus1100\"") !=null) { return true; }
                                else { return false; }
                            } catch (Exception e1) { return false; }
                        }
                        return false;
                    }
            );
            // The match sits in <pack>/metadata, so its grandparent is the pack root. If nothing
            // matches, get() throws and the method returns null.
            ret = stream.findFirst().get().getParent().getParent().toFile();
        }catch(Exception e){ e.printStackTrace(); }
        return ret;
    }


    /**
     * Prints to stderr and ends the JVM with status -1.
     */
    public static void exit(String msg){ System.err.println(msg); System.err.println("Exiting..."); System.exit(-1); }

    private static String getCurrentVersion(String packageProp) throws Exception {
        Properties props = new Properties();
        props.load(new FileInputStream(new File(packageProp)));
        // A missing package.version key makes get return null, so toString throws.
        return props.get("package.version").toString();
    }
    private static String getNextVersion(String currentVersion) {
        String[] v = currentVersion.split("\\.");
        return v[0]+"."+v[1]+"."+v[2]+"."+(Integer.parseInt(v[3])+1);
    }


}
