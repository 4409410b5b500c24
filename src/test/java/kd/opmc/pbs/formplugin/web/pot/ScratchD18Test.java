package kd.opmc.pbs.formplugin.web.pot;

import org.junit.Test;
import kd.bos.client.Page;
import kd.bos.form.IFormView;
import kd.bos.entity.operate.result.OperationResult;

public class ScratchD18Test extends ProjectOrgTeamJobsTest {
    @Test
    public void scratch() {
        setUp();
        Page list = kd.bos.client.Browser.open("pbs_projectorgteam_list");
        list.invoke("new");
        Page p = list.child("pbs_projectorgteam").set("name", "新团队").set("isrootnode", true).set("effectdate", new java.util.Date());
        p.pick("reforg");
        System.out.println("REFORG picker " + p.view().getPicker().pks());
        p.view().getPicker().choose(p.view().getPicker().pks().get(1));
        Page m = p.child("pbs_potmembersubpage");
        System.out.println("ROWS " + m.model().getEntryEntity("entryentity").size());
        for (Object o : m.model().getEntryEntity("entryentity")) System.out.println("ROW " + ((kd.bos.dataentity.entity.DynamicObject) o).get("parent") + " role " + ((kd.bos.dataentity.entity.DynamicObject) o).get("teamrole_id"));
        OperationResult r = m.view().invokeOperation("membervalidate");
        System.out.println("ERR " + r.getValidateResult().getValidateErrors().size() + " " + (r.getValidateResult().getValidateErrors().isEmpty() ? "" : r.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().size()));
    }
}
