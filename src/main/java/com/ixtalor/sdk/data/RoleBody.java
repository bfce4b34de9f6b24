/*
 * Gathers role details as string values under the server's parameter names in one map, which
 * getParams hands out directly. Each setter puts its own key, so calling a setter again replaces
 * the earlier value.
 */
package com.ixtalor.sdk.data;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报的角色信息, 以服务端的参数名保存
 */
public class RoleBody {
    private final HashMap<String, String> params = new HashMap<>();

    /**
     * Returns the live map, so callers can add or change entries without going through the
     * setters.
     */
    public Map<String, String> getParams() {
        return params;
    }

    public void setServerId(String serverId) {
        // A null argument is stored as a null entry. If the map is posted through
        // ClientRequest.request, that null value is sent as an empty string.
        params.put("server_id", serverId);
    }

    public void setServerName(String serverName) {
        params.put("server_name", serverName);
    }

    public void setRoleId(String roleId) {
        params.put("role_id", roleId);
    }

    public void setRoleName(String roleName) {
        params.put("role_name", roleName);
    }

    public void setRoleLevel(String roleLevel) {
        params.put("role_level", roleLevel);
    }

    public void setRoleVipLevel(String roleVipLevel) {
        params.put("role_vip_level", roleVipLevel);
    }

    public void setRoleGold(String roleGold) {
        params.put("role_gold", roleGold);
    }

    public void setRoleDiamond(String roleDiamond) {
        params.put("role_diamond", roleDiamond);
    }

    public void setRoleProfession(String roleProfession) {
        params.put("role_profession", roleProfession);
    }

    public void setReincarnationLevel(String reincarnationLevel) {
        params.put("reincarnation_level", reincarnationLevel);
    }

    public void setCombat(String combat) {
        params.put("combat", combat);
    }

    public void setExtend(String extend) {
        params.put("extend", extend);
    }
}
