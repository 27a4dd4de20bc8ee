// Stand-in of the kd.bos platform: the print engine for templates with print service plug-ins. It loads
// the records, lets the plug-ins replace them, outputs each template element of each record (a barcode
// element's value is {"barcode": text}; a barcode with nothing to encode reads "0"), lets the plug-ins
// see each element, and writes the elements not hidden as plain text to a file: the "PDF url".
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.entity.plugin.args.PrintOutputElement;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class PrintService {
    private PrintService() {
    }

    /** Prints the records with the template (metadata/<templateId>.json) and returns the file's path. */
    public static String print(String templateId, List<Object> pkIds) {
        Meta template = Meta.get(templateId);
        MainEntityType type = EntityMetadataCache.getDataEntityType(template.json.getString("entity"));
        List<AbstractPrintServicePlugin> plugins = new ArrayList<>();
        for (String className : template.list("printPlugins")) {
            plugins.add((AbstractPrintServicePlugin) Host.instantiate(className));
        }
        List<DynamicObject> records = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(pkIds.toArray(), type)));
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(pkIds, type, records);
        for (AbstractPrintServicePlugin plugin : plugins) {
            plugin.customPrintDataEntities(args);
        }
        JSONObject elements = template.json.getJSONObject("elements");
        StringBuilder text = new StringBuilder();
        int page = 0;
        for (DynamicObject record : args.getDataEntities()) {
            text.append("== page ").append(++page).append('\n');
            for (String key : elements.keySet()) {
                String[] kindAndField = elements.getString(key).split(":", 2);
                Object value = record.get(kindAndField[1]);
                String shown = value == null ? "" : record.getString(kindAndField[1]);
                if ("barcode".equals(kindAndField[0]) && shown.isEmpty()) {
                    shown = "0";
                }
                Map<String, Object> map = new LinkedHashMap<>();
                map.put(kindAndField[0], shown);
                PrintOutputElement output = new PrintOutputElement(key, map);
                for (AbstractPrintServicePlugin plugin : plugins) {
                    plugin.afterOutputElement(new OutputElementArgs(output));
                }
                if (!Boolean.TRUE.equals(output.isHide())) {
                    text.append(key).append(": ").append(shown).append('\n');
                }
            }
        }
        return Prints.writeFile(templateId + "-", text.toString());
    }
}
