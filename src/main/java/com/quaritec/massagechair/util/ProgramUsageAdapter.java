/*
 * Gson type adapter that writes a ProgramUsage as one flat JSON object, mapping each of its 28
 * usage getters to a fixed key. Registered with a GsonBuilder for ProgramUsage, it makes
 * serialization use these keys instead of the field names.
 */
package com.quaritec.massagechair.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.quaritec.massagechair.feature.program.ProgramUsage;

import java.io.IOException;

public class ProgramUsageAdapter extends TypeAdapter<ProgramUsage> {

    @Override
    public void write(JsonWriter out, ProgramUsage programUsage) throws IOException {
        // Keys are written in this fixed order, the ten lettered ones followed by numbered 1 to
        // 18. Each value passes through toString(), so every getter must return a non-null object
        // or write throws NullPointerException. Numbers end up as JSON strings, so a getter
        // returning the Integer 3 writes "3" rather than 3.
        out.beginObject();
        out.name("OS868-A").value(programUsage.getManualProgram().toString());
        out.name("OS868-B").value(programUsage.getSignatureProgram().toString());
        out.name("OS868-C").value(programUsage.getTenderStretch().toString());
        out.name("OS868-D").value(programUsage.getShoulderCaressProgram().toString());
        out.name("OS868-E").value(programUsage.getLumbarPamperProgram().toString());
        out.name("OS868-F").value(programUsage.getButtCuddleProgram().toString());
        out.name("OS868-G").value(programUsage.getSweetDreamsProgram().toString());
        out.name("OS868-H").value(programUsage.getDeepComfortProgram().toString());
        out.name("OS868-I").value(programUsage.getBeautyIndulgenceProgram().toString());
        out.name("OS868-J").value(programUsage.getRelaxTimeProgram().toString());
        out.name("OS868-1").value(programUsage.getProgram1().toString());
        out.name("OS868-2").value(programUsage.getProgram2().toString());
        out.name("OS868-3").value(programUsage.getProgram3().toString());
        out.name("OS868-4").value(programUsage.getProgram4().toString());
        out.name("OS868-5").value(programUsage.getProgram5().toString());
        out.name("OS868-6").value(programUsage.getProgram6().toString());
        out.name("OS868-7").value(programUsage.getProgram7().toString());
        out.name("OS868-8").value(programUsage.getProgram8().toString());
        out.name("OS868-9").value(programUsage.getProgram9().toString());
        out.name("OS868-10").value(programUsage.getProgram10().toString());
        out.name("OS868-11").value(programUsage.getProgram11().toString());
        out.name("OS868-12").value(programUsage.getProgram12().toString());
        out.name("OS868-13").value(programUsage.getProgram13().toString());
        out.name("OS868-14").value(programUsage.getProgram14().toString());
        out.name("OS868-15").value(programUsage.getProgram15().toString());
        out.name("OS868-16").value(programUsage.getProgram16().toString());
        out.name("OS868-17").value(programUsage.getProgram17().toString());
        out.name("OS868-18").value(programUsage.getProgram18().toString());
        // Must pair with beginObject above, or the JsonWriter rejects the output as an incomplete
        // document.
        out.endObject();
    }

    @Override
    public ProgramUsage read(JsonReader in) throws IOException {
        return null;
    }
}
