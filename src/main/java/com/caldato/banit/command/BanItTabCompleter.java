/*
 * Supplies tab completions for the BanIt command. The first argument is completed from a fixed
 * list of subcommands. The second comes from world names, enchantment names or the chosen
 * subcommand's parameter names. Later arguments come either from parameter names or, once the
 * argument holds a colon, from values for that parameter. Every candidate is built as the full
 * text of the argument, so the final filter can keep those that start with what the sender typed,
 * ignoring case.
 */
package com.caldato.banit.command;

import com.caldato.banit.Banit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;

import pers.tany.yukinoaapi.interfacepart.enchantment.IEnchantment;

/**
 * BanIt命令的Tab补全处理器
 */
public class BanItTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Subcommands without a case further down, such as reload or nbt, get no completions after
        // this first argument.
        if (args.length == 1) {
            // 第一个参数：指令类型
            completions.addAll(Arrays.asList(
                "reload", "clear", "nbt", "ench", "list", "set", "add", "adds",
                "addblock", "addentity", "addench", "check", "migrateToMySQL"
            ));
        } else if (args.length == 2) {
            // 第二个参数：世界名称、附魔名称或参数名
            switch (args[0].toLowerCase()) {
                case "clear":
                case "list":
                case "set":
                    completions.addAll(getWorldNames());
                    break;
                // For addench the second argument is an enchantment, so its parameter names are
                // offered only from the third argument onward.
                case "addench":
                    completions.addAll(getEnchantmentNames());
                    break;
                case "add":
                case "adds":
                case "check":
                case "addblock":
                case "addentity":
                    // Only names are listed at this position, so typing world: as the second
                    // argument yields no values; value completion starts at the third argument.
                    completions.addAll(getParameterNames(args[0].toLowerCase()));
                    break;
            }
        } else if (args.length > 2) {
            // 后续参数：需要参数值自动完成
            String lastArg = args[args.length - 1];

            // 如果最后一个参数包含":"，则需要提供参数值完成
            if (lastArg.contains(":")) {
                // Only the text before the first colon selects the parameter, and the subcommand
                // is passed along so that values can differ per subcommand. For example, use:sh
                // under add leaves use:shiftright and use:shiftleft after filtering.
                String paramName = lastArg.split(":", 2)[0].toLowerCase();
                completions.addAll(getParameterValueCompletions(args[0].toLowerCase(), paramName, lastArg));
            } else {
                // 提供新的参数名完成
                completions.addAll(getParameterNames(args[0].toLowerCase()));
            }
        }

        // 过滤匹配当前输入的结果
        String lastArg = args[args.length - 1].toLowerCase();
        // Case-insensitive prefix match on the last argument; an empty last argument keeps every
        // candidate.
        return completions.stream()
                .filter(completion -> completion.toLowerCase().startsWith(lastArg))
                .collect(Collectors.toList());
    }

    /**
     * 获取世界名称列表
     */
    private List<String> getWorldNames() {
        List<String> worldNames = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            worldNames.add(world.getName());
        }
        // The configured OverAll name is appended after the loaded worlds, so it is suggested like
        // a world wherever world names are offered.
        worldNames.add(Banit.getConfigManager().getOverAll());
        return worldNames;
    }

    /**
     * 获取附魔名称列表
     */
    private List<String> getEnchantmentNames() {
        List<String> enchantments = new ArrayList<>();
        // Adds one entry per enchantment from Enchantment.values(), each named through
        // IEnchantment.getName.
        for (Enchantment ench : Enchantment.values()) {
           enchantments.add(IEnchantment.getName(ench));
        }
        return enchantments;
    }

    /**
     * 根据命令类型获取参数名称
     */
    private List<String> getParameterNames(String commandType) {
        // Subcommands without named parameters get an empty, mutable list.
        switch (commandType) {
            case "add":
            case "adds":
            case "check":
                return getItemParameterNames();
            case "addblock":
                return getBlockParameterNames();
            case "addentity":
                return getEntityParameterNames();
            case "addench":
                return getEnchantmentParameterNames();
            default:
                return new ArrayList<>();
        }
    }

    /**
     * 物品相关命令的参数名称
     */
    private List<String> getItemParameterNames() {
        // Arrays.asList gives a fixed-size list here and in the methods below; callers only copy
        // these lists with addAll.
        return Arrays.asList(
            "world:", "clear:", "use:", "reason:", "range:", "key:", "value:", "fuzzynbt:"
        );
    }

    /**
     * 方块相关命令的参数名称
     */
    private List<String> getBlockParameterNames() {
        return Arrays.asList(
            "world:", "clear:", "use:", "reason:", "range:"
        );
    }

    /**
     * 实体相关命令的参数名称
     */
    private List<String> getEntityParameterNames() {
        return Arrays.asList(
            "world:", "reason:", "range:"
        );
    }

    /**
     * 附魔相关命令的参数名称
     */
    private List<String> getEnchantmentParameterNames() {
        return Arrays.asList(
            "world:", "clear:", "use:", "reason:", "level:"
        );
    }

    /**
     * 获取特定参数的值补全
     */
    private List<String> getParameterValueCompletions(String commandType, String paramName, String currentInput) {
        List<String> completions = new ArrayList<>();

        // An unrecognised parameter name leaves the list empty, so nothing is suggested.
        switch (paramName) {
            case "world":
                // 提供具体世界名称加完整参数名
                for (String worldName : getWorldNames()) {
                    completions.add(paramName + ":" + worldName);
                }
                break;

            case "clear":
                completions.add(paramName + ":true");
                completions.add(paramName + ":false");
                break;

            case "use":
                // The use values depend on the subcommand. addblock lists block actions, addench
                // lists hand and drop actions, and every other subcommand, including add, adds and
                // check, gets the full item list.
                if (commandType.equals("addblock")) {
                    completions.addAll(Arrays.asList(
                        paramName + ":all",
                        paramName + ":interact",
                        paramName + ":break",
                        paramName + ":place"
                    ));
                } else if (commandType.equals("addench")) {
                    completions.addAll(Arrays.asList(
                        paramName + ":all",
                        paramName + ":right",
                        paramName + ":left",
                        paramName + ":shiftright",
                        paramName + ":shiftleft",
                        paramName + ":drop"
                    ));
                } else {
                    completions.addAll(Arrays.asList(
                        paramName + ":all",
                        paramName + ":right",
                        paramName + ":left",
                        paramName + ":shiftright",
                        paramName + ":shiftleft",
                        paramName + ":place",
                        paramName + ":craft",
                        paramName + ":drop",
                        paramName + ":main",
                        paramName + ":off",
                        paramName + ":helmet",
                        paramName + ":chestplate",
                        paramName + ":leggings",
                        paramName + ":boots",
                        paramName + ":armor",
                        paramName + ":equip"
                    ));
                }
                break;

            case "range":
                // range:sort and range:name are offered only to addentity; every other subcommand
                // gets all and exactly.
                if (commandType.equals("addentity")) {
                    completions.addAll(Arrays.asList(
                        paramName + ":sort",
                        paramName + ":name"
                    ));
                } else {
                    completions.addAll(Arrays.asList(
                        paramName + ":all",
                        paramName + ":exactly"
                    ));
                }
                break;

            case "level":
                // 针对附魔类型添加比较运算符支持
                for (int i = 1; i <= 5; i++) {
                    // Levels 1 to 5 each appear bare and with the >, >=, < and <= operators,
                    // giving 25 entries such as level:>=3.
                    completions.add(paramName + ":" + i);
                    completions.add(paramName + ":>" + i);
                    completions.add(paramName + ":>=" + i);
                    completions.add(paramName + ":<" + i);
                    completions.add(paramName + ":<=" + i);
                }
                break;

            case "reason":
            case "key":
            case "value":
            case "fuzzynbt":
                // 这些参数需要用户输入，不提供自动完成
                // 但可以提供参数名完成
                String currentValue = currentInput.contains(":") ? currentInput.split(":", 2)[1] : "";
                // The caller only gets here when the argument has a colon, so currentValue is the
                // text after the first colon. While it is empty, the bare name is returned so it
                // survives the prefix filter (reason: matches reason:). Once a value is typed, as
                // in reason:x, nothing is suggested.
                if (currentValue.isEmpty()) {
                    completions.add(paramName + ":");
                }
                break;
        }

        return completions;
    }
}
