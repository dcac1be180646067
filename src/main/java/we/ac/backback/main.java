/*
 * Gives each player a backpack inventory stored as YAML in the BBs folder, keyed by player name.
 * The bb command's create argument loads a saved file if there is one, saves the result and opens
 * it, while open only restores it. Closing a holderless inventory saves it under its title, so
 * saveInv and restoreInv use the same name-to-file mapping. Using a chest item named in blue
 * BackPack opens the backpack, and placing that item is cancelled.
 */
package we.ac.backback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin implements Listener {
	private final static String path = "BBs";
	/**
	 * The slot count is rows times nine, so the default 6 gives 54 slots, since Bukkit chest
	 * inventories need a multiple of nine.
	 */
	public int rows=6;

	
	@Override
	public void onEnable(){
		Bukkit.getPluginManager().registerEvents(this, this);
	}
	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	public boolean onCommand(CommandSender sender,Command cmd,String label, String[] args){
		Player p = (Player) sender;
		if (cmd.getName().equalsIgnoreCase("bb")&&args.length>=1){
			if (args[0].equalsIgnoreCase("create")){
				Inventory i = Bukkit.createInventory(null, rows*9,p.getName());
				i.setMaxStackSize(255);
				try {
					if (inventoryFile(p.getName()).exists()){
						i = restoreInv(p.getName());
					}
					// Saving at once creates the file on first use, so a later open finds it.
					saveInv(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
				p.openInventory(i);
				return true;
				}
			else if (args[0].equalsIgnoreCase("open")){
				try {
					p.openInventory(restoreInv(p.getName()));
				} catch (IOException e) {
					e.printStackTrace();
				}
				return true;
				}
		}
		return false;
	
	}
	// Inventories are stored as <inventory name>.yml in the BBs folder
	public void saveInv(Inventory I) throws IOException{
		YamlConfiguration c = new YamlConfiguration();
		c.set("inventory.content", I.getContents());
		c.save(inventoryFile(I.getName()));
	}
	private static File inventoryFile(String name) throws IOException{
		File base = new File(path).getCanonicalFile();
		File f = new File(path, name + ".yml");
		// The resolved file must lie inside the BBs folder. A name such as ../x resolves to the
		// folder's parent, fails this prefix test and throws instead of reading or writing there.
		if (!f.getCanonicalFile().getPath().startsWith(base.getPath() + File.separator)){
			throw new IOException("Invalid inventory name: " + name);
		}
		return f;
	}
	@SuppressWarnings("unchecked")
	public Inventory restoreInv(String name) throws IOException{
		YamlConfiguration c = YamlConfiguration.loadConfiguration(inventoryFile(name));
		// If the key is missing, the empty default list gives an empty array, so the inventory
		// opens blank.
		ItemStack[] content = ((List<ItemStack>) c.get("inventory.content", new ArrayList<ItemStack>())).toArray(new ItemStack[0]);
		Inventory inv = Bukkit.createInventory(null, rows*9,name);
		inv.setMaxStackSize(255);
		inv.setContents(content);
		return inv;
	}
	@EventHandler
	public void inventoryClose(InventoryCloseEvent e){
		// Only holderless inventories, such as those created here with a null holder, are saved,
		// and the title becomes the file name.
		if (e.getInventory().getHolder() != null){
			return;
		}
		try {
			saveInv(e.getInventory());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	@SuppressWarnings("deprecation")
	@EventHandler
	public void playerInteract(PlayerInteractEvent e){
		Player p = e.getPlayer();
		if (!e.getMaterial().equals(Material.CHEST)){
			return;
		}
		if (!(ChatColor.BLUE + "BackPack").equals(e.getItem().getItemMeta().getDisplayName())){
			return;
		}

		try {
			p.openInventory(restoreInv(p.getName()));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	@EventHandler
	public void blockPlace(BlockPlaceEvent e){
		if ((ChatColor.BLUE + "BackPack").equals(e.getItemInHand().getItemMeta().getDisplayName())){
			e.setCancelled(true);
		}
	}

}
