// Stand-in of the kd.bos platform: the print engine. Builds each data source's rows of a print template
// (metadata: entity, dataSources name -> "main"|"custom", printPlugins), runs the print plug-ins' events and
// writes the rows as plain text to a file whose path stands for the PDF url. It renders nothing.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.exception.KDBizException;
import kd.bos.print.PrintJob;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.DataVisitor;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public final class Prints {
    private Prints() {
    }

    /** A store value of a type that has no field class of its own (dates, longs, decimals, booleans). */
    static final class ValueField extends Field {
        ValueField(Object value) {
            super(value);
        }
    }

    /** Prints the jobs into one file and returns its path. */
    public static String print(List<PrintJob> jobs) {
        StringBuilder out = new StringBuilder();
        for (PrintJob job : jobs) {
            printJob(job, out);
        }
        return writeFile("print-", out.toString());
    }

    /** Writes the printed text to a temporary file and returns its path: the "PDF url". */
    static String writeFile(String prefix, String text) {
        try {
            Path file = Files.createTempFile(prefix, ".pdf.txt");
            Files.write(file, text.getBytes(StandardCharsets.UTF_8));
            file.toFile().deleteOnExit();
            return file.toAbsolutePath().toString();
        } catch (IOException e) {
            throw new KDBizException("Cannot write the print file: " + e.getMessage());
        }
    }

    private static void printJob(PrintJob job, StringBuilder out) {
        Meta template = Meta.get(job.getTemplateId());
        JSONObject dataSources = template.json.getJSONObject("dataSources");
        if (dataSources == null) {
            throw new KDBizException("Print template " + template.id + " has no data sources");
        }
        String entity = template.json.getString("entity");
        if (entity == null) {
            entity = job.getFormId();
        }
        // One set of plug-ins serves every record of the job, as on the platform.
        List<AbstractPrintPlugin> plugins = new ArrayList<>();
        for (String className : template.list("printPlugins")) {
            plugins.add((AbstractPrintPlugin) Host.instantiate(className));
        }
        for (Object pk : job.getBillIds()) {
            out.append("template: ").append(template.id).append("\nrecord: ").append(pk).append('\n');
            for (String dsName : dataSources.keySet()) {
                List<DataRowSet> rows;
                if ("main".equals(dataSources.getString(dsName))) {
                    PrtDataSource dataSource = new PrtDataSource(dsName);
                    for (AbstractPrintPlugin plugin : plugins) {
                        plugin.beforeLoadData(new BeforeLoadDataEvent(dataSource));
                    }
                    rows = new ArrayList<>();
                    DynamicObject record = Store.loadSingle(entity, pk);
                    if (record != null) {
                        rows.add(toRow(record));
                    }
                    for (AbstractPrintPlugin plugin : plugins) {
                        AfterLoadDataEvent event = new AfterLoadDataEvent(dataSource, rows);
                        plugin.afterLoadData(event);
                        rows = event.getDataRowSets();
                    }
                    DataVisitor visitor = new DataVisitor(rows.isEmpty() ? new DataRowSet() : rows.get(0));
                    for (AbstractPrintPlugin plugin : plugins) {
                        plugin.setMainDataVisitor(visitor);
                    }
                } else {
                    rows = new ArrayList<>();
                    CustomDataSource dataSource = new CustomDataSource(dsName, pk);
                    for (AbstractPrintPlugin plugin : plugins) {
                        plugin.loadCustomData(new CustomDataLoadEvent(dataSource, rows));
                    }
                }
                out.append('[').append(dsName).append("]\n");
                for (DataRowSet row : rows) {
                    out.append(format(row)).append('\n');
                }
            }
        }
    }

    private static DataRowSet toRow(DynamicObject record) {
        DataRowSet row = new DataRowSet();
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                continue;
            }
            String name = property.getName();
            Object value = record.get(name);
            if (value instanceof DynamicObject) {
                row.put(name, new TextField(((DynamicObject) value).getString("name")));
            } else if (value instanceof LocaleString) {
                row.put(name, new TextField(((LocaleString) value).getLocaleValue()));
            } else if (value instanceof Integer) {
                row.put(name, new IntegerField((Integer) value));
            } else if (value instanceof String) {
                row.put(name, new TextField((String) value));
            } else {
                row.put(name, new ValueField(value));
            }
        }
        return row;
    }

    private static String format(DataRowSet row) {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Field> field : row.getFields().entrySet()) {
            if (line.length() > 0) {
                line.append("; ");
            }
            Object value = field.getValue() == null ? null : field.getValue().getValue();
            String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)
                    : value == null ? "" : value.toString();
            line.append(field.getKey()).append('=').append(text);
        }
        return line.toString();
    }
}
