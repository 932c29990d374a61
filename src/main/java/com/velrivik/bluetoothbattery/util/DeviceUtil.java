/*
 * Turns battery readings into a list of per-cell display rows (BatteryInfoEntity), each with a
 * localized cell label, a millivolt text and a progress value. One overload reads typed voltage
 * fields from a BatteryEntity. The other decodes cell values from a raw character string whose
 * length picks the cell count. Both return an empty list rather than null on missing input. Both
 * drop cells whose value is not positive while keeping the original cell number in the label.
 */
package com.velrivik.bluetoothbattery.util;

import com.velrivik.bluetoothbattery.App;
import com.velrivik.bluetoothbattery.R;
import com.velrivik.tsmart.ble.Util.SmartPowerUtil;
import com.velrivik.tsmart.ble.entity.BatteryEntity;
import com.velrivik.tsmart.ble.entity.BatteryInfoEntity;
import com.velrivik.tsmart.ble.entity.BatteryNum;
import com.velrivik.tsmart.ble.entity.Voltages;
import com.velrivik.tsmart.ble.entity.VoltagesOther;

import java.util.ArrayList;
import java.util.List;

public class DeviceUtil {

    /**
     * Reads cells 1 to 8 from getVoltages() and, when the cell count is above 8, cells 9 to 16
     * from getVoltagesOther(). A null Voltages returns an empty list; a null BatteryNum returns
     * only the first eight cells.
     */
    public static List<BatteryInfoEntity> getBatteryInfo(BatteryEntity batteryEntity){
        List<BatteryInfoEntity> batteryInfoEntityList = new ArrayList<>();
        Voltages voltages = batteryEntity.getVoltages();
        BatteryNum batteryNum = batteryEntity.getBatteryNum();
        if(voltages == null){
            return batteryInfoEntityList;
        }

        // Each slot is added only when its value is above zero, so labels follow the slot, not the
        // list position. For example, voltage2 = 0 gives rows labeled 1, 3, 4 and so on.
        if(voltages.voltage1 > 0) {
            BatteryInfoEntity b1 = new BatteryInfoEntity();
            b1.name = App.context.getString(R.string.cell)+" 1";
            // The text uses the value cast to int plus "mV", while progressbar keeps the uncast
            // value.
            b1.mv = (int) voltages.voltage1 + "mV";
            b1.progressbar = voltages.voltage1;
            batteryInfoEntityList.add(b1);
        }

        if(voltages.voltage2 > 0) {
            BatteryInfoEntity b2 = new BatteryInfoEntity();
            b2.name = App.context.getString(R.string.cell)+" 2";
            b2.mv = (int)voltages.voltage2 + "mV";
            b2.progressbar = voltages.voltage2;
            batteryInfoEntityList.add(b2);
        }

        if(voltages.voltage3 > 0) {
            BatteryInfoEntity b3 = new BatteryInfoEntity();
            b3.name = App.context.getString(R.string.cell)+" 3";
            b3.mv = (int)voltages.voltage3+"mV";
            b3.progressbar = voltages.voltage3;
            batteryInfoEntityList.add(b3);
        }

        if(voltages.voltage4 > 0) {
            BatteryInfoEntity b4 = new BatteryInfoEntity();
            b4.name = App.context.getString(R.string.cell) + " 4";
            b4.mv = (int) voltages.voltage4 + "mV";
            b4.progressbar = voltages.voltage4;
            batteryInfoEntityList.add(b4);
        }

        if(voltages.voltage5 > 0){
            BatteryInfoEntity b5 = new BatteryInfoEntity();
            b5.name = App.context.getString(R.string.cell)+" 5";
            b5.mv = (int)voltages.voltage5+"mV";
            b5.progressbar = voltages.voltage5;
            batteryInfoEntityList.add(b5);
        }

        if(voltages.voltage6 > 0){
            BatteryInfoEntity b6 = new BatteryInfoEntity();
            b6.name = App.context.getString(R.string.cell)+" 6";
            b6.mv = (int)voltages.voltage6+"mV";
            b6.progressbar = voltages.voltage6;
            batteryInfoEntityList.add(b6);
        }

        if(voltages.voltage7 > 0){
            BatteryInfoEntity b7 = new BatteryInfoEntity();
            b7.name = App.context.getString(R.string.cell)+" 7";
            b7.mv = (int)voltages.voltage7+"mV";
            b7.progressbar = voltages.voltage7;
            batteryInfoEntityList.add(b7);
        }

        if(voltages.voltage8 > 0){
            BatteryInfoEntity b8 = new BatteryInfoEntity();
            b8.name = App.context.getString(R.string.cell)+" 8";
            b8.mv = (int)voltages.voltage8+"mV";
            b8.progressbar = voltages.voltage8;
            batteryInfoEntityList.add(b8);
        }

        // Without a BatteryNum the count of cells is unknown, so cells 9 to 16 are never read.
        if(batteryNum == null){
            return batteryInfoEntityList;
        }

        // VoltagesOther fields voltage1 to voltage8 map to cells 9 to 16. With cellNum = 12, all
        // eight are still checked, and any that are zero are skipped by the same rule as above.
        if(batteryNum.cellNum > 8){
            VoltagesOther voltagesOther = batteryEntity.getVoltagesOther();
            if(voltagesOther.voltage1 >0) {
                BatteryInfoEntity b9 = new BatteryInfoEntity();
                b9.name = App.context.getString(R.string.cell)+" 9";
                b9.mv = (int)voltagesOther.voltage1+"mV";
                b9.progressbar = voltagesOther.voltage1;
                batteryInfoEntityList.add(b9);
            }

            if(voltagesOther.voltage2 >0) {
                BatteryInfoEntity b10 = new BatteryInfoEntity();
                b10.name = App.context.getString(R.string.cell)+" 10";
                b10.mv = (int)voltagesOther.voltage2+"mV";
                b10.progressbar = voltagesOther.voltage2;
                batteryInfoEntityList.add(b10);
            }

            if(voltagesOther.voltage3 >0) {
                BatteryInfoEntity b11 = new BatteryInfoEntity();
                b11.name = App.context.getString(R.string.cell)+" 11";
                b11.mv = (int)voltagesOther.voltage3+"mV";
                b11.progressbar = voltagesOther.voltage3;
                batteryInfoEntityList.add(b11);
            }

            if(voltagesOther.voltage4 >0){
                BatteryInfoEntity b12 = new BatteryInfoEntity();
                b12.name = App.context.getString(R.string.cell)+" 12";
                b12.mv = (int)voltagesOther.voltage4+"mV";
                b12.progressbar = voltagesOther.voltage4;
                batteryInfoEntityList.add(b12);
            }

            if(voltagesOther.voltage5 >0){
                BatteryInfoEntity b13 = new BatteryInfoEntity();
                b13.name = App.context.getString(R.string.cell)+" 13";
                b13.mv = (int)voltagesOther.voltage5+"mV";
                b13.progressbar = voltagesOther.voltage5;
                batteryInfoEntityList.add(b13);
            }

            if(voltagesOther.voltage6 >0){
                BatteryInfoEntity b14 = new BatteryInfoEntity();
                b14.name = App.context.getString(R.string.cell)+" 14";
                b14.mv = (int)voltagesOther.voltage6+"mV";
                b14.progressbar = voltagesOther.voltage6;
                batteryInfoEntityList.add(b14);
            }

            if(voltagesOther.voltage7 >0){
                BatteryInfoEntity b15 = new BatteryInfoEntity();
                b15.name = App.context.getString(R.string.cell)+" 15";
                b15.mv = (int)voltagesOther.voltage7+"mV";
                b15.progressbar = voltagesOther.voltage7;
                batteryInfoEntityList.add(b15);
            }

            if(voltagesOther.voltage8 >0) {
                BatteryInfoEntity b16 = new BatteryInfoEntity();
                b16.name = App.context.getString(R.string.cell)+" 16";
                b16.mv = (int)voltagesOther.voltage8+"mV";
                b16.progressbar = voltagesOther.voltage8;
                batteryInfoEntityList.add(b16);
            }
        }


        // The list may be empty when every voltage is zero or below.
        return batteryInfoEntityList;
    }

    /**
     * Decodes cell values from a raw string. Each cell takes four characters starting at index 44,
     * with the low byte in the first two and the high byte in the next two.
     */
    public static List<BatteryInfoEntity> getBatteryInfo(String batteryPower){
        List<BatteryInfoEntity> batteryInfoEntityList = new ArrayList<>();
        // Null input gives an empty list instead of throwing.
        if(batteryPower == null){
            return batteryInfoEntityList;
        }
        // The length picks the cell count: 66 gives 4 cells, 88 gives 8, and 108 or 121 give 16.
        // Any other length returns an empty list.
        if(batteryPower.length() == 66){//4个节的电量信息
            // 每节电压：高字节取自 46+i*4、47+i*4，低字节取自 44+i*4、45+i*4
            int[] mc = new int[4];
            for(int i = 0; i < 4; i++) {
                // Byte indices equal character positions only while getBytes() yields one byte per
                // character. For i = 2, the high part comes from 54 and 55 and the low part from
                // 52 and 53.
                mc[i] = SmartPowerUtil.Asciitochar(batteryPower.getBytes()[46 + i * 4], batteryPower.getBytes()[47 + i * 4]);
                // Shifting by 8 puts the high part above the low part. If Asciitochar gives 12 for
                // the high pair and 228 for the low pair, the value is 12 * 256 + 228 = 3300 mV.
                mc[i] <<= 8;
                mc[i] += SmartPowerUtil.Asciitochar(batteryPower.getBytes()[44 + i * 4], batteryPower.getBytes()[45+ i * 4]);
                BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
                batteryInfoEntity.name = App.context.getString(R.string.cell) +" "+ (i+1);
                batteryInfoEntity.mv = Integer.toString(mc[i]) + "mV";
                batteryInfoEntity.progressbar = mc[i];
                // The row is built for every cell but added only when its value is positive, so a
                // zero cell leaves a gap in the numbering.
                if(mc[i] > 0) {
                    batteryInfoEntityList.add(batteryInfoEntity);
                }
            }
        }else if(batteryPower.length() == 88){
            // 每节电压：高字节取自 46+i*4、47+i*4，低字节取自 44+i*4、45+i*4
            int[] mc = new int[8];
            // For 8 cells the last read, at i = 7, uses indices 72 to 75, which lie inside an
            // 88-character string.
            for(int i = 0; i < 8; i++) {
                mc[i] = SmartPowerUtil.Asciitochar(batteryPower.getBytes()[46 + i * 4], batteryPower.getBytes()[47 + i * 4]);
                mc[i] <<= 8;
                mc[i] += SmartPowerUtil.Asciitochar(batteryPower.getBytes()[44 + i * 4], batteryPower.getBytes()[45+ i * 4]);
                BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
                batteryInfoEntity.name = App.context.getString(R.string.cell) +" "+ (i+1);
                batteryInfoEntity.mv = Integer.toString(mc[i]) + "mV";
                batteryInfoEntity.progressbar = mc[i];
                if(mc[i] > 0) {
                    batteryInfoEntityList.add(batteryInfoEntity);
                }
            }
        }else if(batteryPower.length() == 121){
            // For 16 cells the last read, at i = 15, uses indices 104 to 107. Characters past 107
            // in a 121-character string are not read.
            int[] mc = new int[16];
            for(int i = 0; i < 16; i++) {
                mc[i] = SmartPowerUtil.Asciitochar(batteryPower.getBytes()[46 + i * 4], batteryPower.getBytes()[47 + i * 4]);
                mc[i] <<= 8;
                mc[i] += SmartPowerUtil.Asciitochar(batteryPower.getBytes()[44 + i * 4], batteryPower.getBytes()[45+ i * 4]);
                BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
                batteryInfoEntity.name = App.context.getString(R.string.cell) +" "+ (i+1);
                batteryInfoEntity.mv = Integer.toString(mc[i]) + "mV";
                batteryInfoEntity.progressbar = mc[i];
                if(mc[i] > 0) {
                    batteryInfoEntityList.add(batteryInfoEntity);
                }
            }
        }else if(batteryPower.length() == 108){
            // At length 108, index 107 is the final character, so the sixteen cells end exactly at
            // the string's end.
            int[] mc = new int[16];
            for(int i = 0; i < 16; i++) {
                mc[i] = SmartPowerUtil.Asciitochar(batteryPower.getBytes()[46 + i * 4], batteryPower.getBytes()[47 + i * 4]);
                mc[i] <<= 8;
                mc[i] += SmartPowerUtil.Asciitochar(batteryPower.getBytes()[44 + i * 4], batteryPower.getBytes()[45+ i * 4]);
                BatteryInfoEntity batteryInfoEntity = new BatteryInfoEntity();
                batteryInfoEntity.name = App.context.getString(R.string.cell) +" "+ (i+1);
                batteryInfoEntity.mv = Integer.toString(mc[i]) + "mV";
                batteryInfoEntity.progressbar = mc[i];
                if(mc[i] > 0) {
                    batteryInfoEntityList.add(batteryInfoEntity);
                }
            }
        }
        // Cells are returned in ascending cell order, with zero-value cells left out.
        return batteryInfoEntityList;
    }

}
